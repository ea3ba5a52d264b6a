/*
 * Draws the "Todas" button of the division grid. A tap starts a game in which every question draws
 * its divisor from allowedDivisors. The class only holds the shared state holders and hands them
 * to allDivisorsClick, which builds the handler. Values are read when the button is pressed, not
 * when the handler is built.
 */
package com.brarora.magic.ui.games

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Full-width button shown under the divisor grid when more than one divisor is allowed
internal class AllDivisorsButtonItem(
    private val accentColor: Color,
    private val selectedDivisor: MutableState<Int?>,
    private val currentRound: MutableState<Int>,
    private val score: MutableState<Int>,
    private val allowedDivisors: MutableState<List<Int>>,
    private val selectedAnswer: MutableState<Int?>,
    private val isCorrect: MutableState<Boolean?>,
    private val divisor: MutableState<Int>,
    private val dividend: MutableState<Int>,
    private val options: MutableState<List<Int>>,
    private val state: MutableState<GameState>,
) {
    /**
     * Wraps the button in the grid item scope so the grid can place it like any other cell.
     */
    @Composable
    operator fun invoke(
        item: LazyGridItemScope,
    ) = item.run {
        // allDivisorsClick passes null as the fixed divisor, so selectedDivisor becomes null. The
        // first question, and every later one in handleAnswer, then picks
        // allowedDivisors.value.random() at the moment it is built. DivisorGridContent adds this
        // button only while that list has more than one entry, so there is always more than one
        // divisor to draw from.
        Button(
            onClick = remember {
                // remember has no keys, so this handler is built once per item composition and
                // kept. It is given the state holders themselves, not their current values.
                allDivisorsClick(
                    selectedDivisor,
                    currentRound,
                    score,
                    allowedDivisors,
                    selectedAnswer,
                    isCorrect,
                    divisor,
                    dividend,
                    options,
                    state
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = accentColor,
            ),
            content = { Text("Todas") }
        )
    }
}
