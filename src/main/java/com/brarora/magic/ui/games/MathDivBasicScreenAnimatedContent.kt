/*
 * Draws the division game's three screens from a game state: picking a divisor, answering a
 * question and the game-over panel. The class holds no values of its own. It reads and passes on
 * the MutableState objects it was given, so DivisorGridContent, AnswerClickAction and
 * TableSelectionAction change the same state this code reads, and Compose redraws the affected
 * screen. invoke picks the screen from its targetState argument, not from state.value, so a caller
 * can ask it to draw any of the screens.
 */
package com.brarora.magic.ui.games

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Holds references to the shared game state, the two theme colours, the back-navigation callback
 * and the values used for submitting results. The same references are handed on to every action
 * and grid builder this class creates.
 */
internal class MathDivBasicScreenAnimatedContent(
    private val accentColor: Color, private val primaryColor: Color, private val onNavigateBack: () -> Unit, private val allowedDivisors: MutableState<List<Int>>, private val selectedDivisor: MutableState<Int?>, private val currentRound: MutableState<Int>, private val score: MutableState<Int>, private val selectedAnswer: MutableState<Int?>, private val isCorrect: MutableState<Boolean?>, private val divisor: MutableState<Int>, private val dividend: MutableState<Int>, private val options: MutableState<List<Int>>, private val state: MutableState<GameState>, private val coroutineScope: CoroutineScope, private val maxRounds: Int, private val gameId: String, private val kidId: String, private val kidPin: String, private val isSubmitting: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope, targetState: GameState
    ) {
        // Only TABLE_SELECTION, PLAYING and GAME_OVER draw anything; any other GameState value
        // draws nothing here.
        when (targetState) {
            GameState.TABLE_SELECTION -> Column(
                modifier = Modifier, verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                Text(
                    text = "÷ Divisiones", color = primaryColor, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "¿Por qué número quieres dividir?", color = accentColor, fontSize = 18.sp
                )
                Spacer(modifier = Modifier.height(24.dp))
                // The grid has three fixed columns, so six allowed divisors fill two rows of three
                // tiles.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(count = 3),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    content = remember {
                        DivisorGridContent(
                            allowedDivisors, selectedDivisor, currentRound, score, selectedAnswer, isCorrect,
                            divisor, dividend, options, state, primaryColor, accentColor
                        )
                    }
                )
            }

            GameState.PLAYING -> {
                Column(modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally) {

                    Box(modifier = Modifier
                        .fillMaxWidth()
                        .shadow(8.dp, RoundedCornerShape(24.dp))
                        .background(Color.White)
                        .padding(horizontal = 16.dp, vertical = 24.dp),
                        contentAlignment = Alignment.Center) {

                        // The question is read from dividend and divisor on every recomposition,
                        // so a new pair written by the answer action updates it. maxLines = 1
                        // keeps the question on one line inside the card.
                        Text(text = "${dividend.value} ÷ ${divisor.value} = ?",
                            color = primaryColor, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, maxLines = 1)
                    }

                    Spacer(modifier = Modifier.height(36.dp))

                    Row(modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top) {

                        // Each entry in options becomes one tile in the row. SpaceEvenly spreads
                        // the tiles across the width whatever the number of options.
                        options.value.forEach { opt ->
                            val selAnswer = selectedAnswer.value

                            val isSelected = selAnswer == opt
                            // The correct answer uses Kotlin integer division; for example, 24 ÷ 6
                            // gives 4, and only the tile showing 4 counts as correct.
                            val isTheCorrect = opt == dividend.value / divisor.value

                            // Once answered, mark the chosen option and reveal the correct one
                            val bgCol = when {
                                // Before any answer, every tile is white, so no hint is shown.
                                selAnswer == null -> Color.White
                                isSelected && isCorrect.value == true -> Color(0xFF22C55E)
                                // Example with a correct answer of 4: picking 3 turns tile 3 red,
                                // tile 4 green through the next branch, and every other tile light
                                // grey. Picking 4 turns only tile 4 green.
                                isSelected && isCorrect.value == false -> Color(0xFFEF4444)
                                !isSelected && isTheCorrect -> Color(0xFF22C55E)
                                else -> Color(0xFFF3F4F6)
                            }
                            val textCol = when {
                                // White text is used only on the green or red tiles; the grey and
                                // white tiles keep dark text so the number stays readable.
                                selAnswer != null && (isSelected || isTheCorrect) -> Color.White
                                else -> Color(0xFF374151)
                            }
                            // The shadow and orange border show only while the question is still
                            // open. Both drop once an answer is chosen, so the tiles look flat and
                            // inactive.
                            val elevation = if (selAnswer == null) 4.dp else 0.dp
                            val borderColor = if (selAnswer == null) Color(0xFFFED7AA) else Color.Transparent

                            // clickable is enabled only while selectedAnswer is null, so each
                            // question accepts one tap. Each recomposition builds a new
                            // AnswerClickAction, which captures this tile's option together with
                            // the shared state it updates.
                            Box(modifier = Modifier
                                .size(76.dp)
                                .shadow(elevation, RoundedCornerShape(16.dp))
                                .clip(RoundedCornerShape(16.dp))
                                .background(bgCol)
                                .border(3.dp, borderColor, RoundedCornerShape(16.dp))
                                .clickable(
                                    enabled = selAnswer == null,
                                    onClick = AnswerClickAction(
                                        opt, coroutineScope, selectedAnswer, dividend, divisor, isCorrect,
                                        score, maxRounds, gameId, kidId, kidPin, currentRound, selectedDivisor,
                                        allowedDivisors, options, state, isSubmitting
                                    )
                                ),
                                contentAlignment = Alignment.Center) {
                                Text(text = opt.toString(), color = textCol, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }

            GameState.GAME_OVER -> {
                // The panel gets the current score and isSubmitting values, so it redraws when
                // either changes. The remembered TableSelectionAction keeps a single instance,
                // which receives only the state holder, across recompositions.
                GameOverPanel(score.value, isSubmitting.value, accentColor, primaryColor, onNavigateBack, remember { TableSelectionAction(state) })
            }

            else -> {}
        }
    }
}
