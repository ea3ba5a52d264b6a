/*
 * Draws one numbered button of the division grid. Tapping it starts a division game that keeps
 * that divisor for every question.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One cell of the divisor grid: starts the game with the divisor at that index
internal class DivisorOptionItem(
    private val allowedDivisors: MutableState<List<Int>>,
    private val selectedDivisor: MutableState<Int?>,
    private val currentRound: MutableState<Int>,
    private val score: MutableState<Int>,
    private val selectedAnswer: MutableState<Int?>,
    private val isCorrect: MutableState<Boolean?>,
    private val divisor: MutableState<Int>,
    private val dividend: MutableState<Int>,
    private val options: MutableState<List<Int>>,
    private val state: MutableState<GameState>,
    private val primaryColor: Color,
) {
    /**
     * Runs in the grid's item scope, and index is the cell position that DivisorGridContent passed
     * in. That position lies within allowedDivisors as it was when the grid was built.
     */
    @Composable
    operator fun invoke(item: LazyGridItemScope, index: Int) = item.run {
        // Read during composition, so the click uses the value this cell shows. For
        // allowedDivisors [3, 4], index 1 gives 4.
        val d = allowedDivisors.value[index]
        // startDivision stores d in selectedDivisor, so handleAnswer keeps asking with d instead
        // of drawing a new divisor each round.
        Button(
            onClick = {
                startDivision(d, selectedDivisor, currentRound, score, allowedDivisors, selectedAnswer, isCorrect, divisor, dividend, options, state)
            },
            modifier = Modifier.fillMaxWidth().height(80.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = primaryColor)
        ) { Text(d.toString(), fontSize = 28.sp, fontWeight = FontWeight.Black, color = Color.White) }
    }
}
