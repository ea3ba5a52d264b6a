/*
 * Draws each phase of a subtraction quiz in Jetpack Compose, picking a layout from the GameState
 * passed to invoke. The class holds MutableState holders shared with its caller, and the
 * composables read them so that Compose redraws when they change. The start button passes those
 * holders to startGame. Each answer tile passes them to onAnswerClick, together with the coroutine
 * scope and the game, kid and pin ids. The end panel reads score and isSubmitting, so changes
 * those calls make show up on the next recomposition.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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

/** Content shown for each phase of the quick subtraction game. */
internal class MathSubBasicAnimatedContent(
    private val accentColor: Color, private val primaryColor: Color, private val onNavigateBack: () -> Unit,
    private val maxRounds: Int, private val maxNumber: MutableState<Int>, private val currentRound: MutableState<Int>,
    private val score: MutableState<Int>, private val selectedAnswer: MutableState<Int?>,
    private val isCorrect: MutableState<Boolean?>, private val num1: MutableState<Int>, private val num2: MutableState<Int>,
    private val options: MutableState<List<Int>>, private val gameState: MutableState<GameState>,
    private val coroutineScope: CoroutineScope, private val gameId: String?, private val kidId: String?,
    private val kidPin: String?, private val isSubmitting: MutableState<Boolean>
) {
    /**
     * The signature matches an AnimatedContent content lambda, so it can be passed as one. Any
     * GameState other than the three handled below draws nothing.
     */
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, targetState: GameState) {
        when (targetState) {
            GameState.TABLE_SELECTION -> {
                Column(modifier = Modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                    Text("➖ Restas Rápidas", color = primaryColor, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
                    // The limit is read from maxNumber at each recomposition, so the text follows
                    // any change to that state.
                    Spacer(Modifier.height(8.dp)); Text("Hasta ${maxNumber.value} en cada número", color = accentColor, fontSize = 16.sp)
                    Spacer(Modifier.height(8.dp)); Text("$maxRounds rondas · resultado siempre ≥ 0", color = Color.Gray, fontSize = 14.sp)
                    Spacer(Modifier.height(40.dp))
                    // Remembering the lambda once is enough because it captures the state holders,
                    // not their values, so startGame works on current state on every click.
                    Button(onClick = remember {
                        { startGame(currentRound, score, maxNumber, selectedAnswer, isCorrect, num1, num2, options, gameState) }
                    }, modifier = Modifier.fillMaxWidth(0.8f).height(64.dp), shape = RoundedCornerShape(20.dp), colors = ButtonDefaults.buttonColors(containerColor = accentColor)) {
                        gameButtonLabel()
                    }
                }
            }
            GameState.PLAYING -> {
                Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                    Box(modifier = Modifier.fillMaxWidth().shadow(8.dp, RoundedCornerShape(24.dp)).background(Color.White).padding(horizontal = 16.dp, vertical = 24.dp),
                        contentAlignment = Alignment.Center) {
                        // maxLines = 1 keeps the equation on a single line even when the operands
                        // are long.
                        Text("${num1.value} - ${num2.value} = ?", color = primaryColor, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, maxLines = 1)
                    }
                    Spacer(Modifier.height(36.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                        options.value.forEach { opt ->
                            val isSelected = selectedAnswer.value == opt
                            // The correct answer is recomputed as num1 minus num2 on each
                            // recomposition rather than being stored.
                            val isTheCorrect = opt == (num1.value - num2.value)
                            // Example: 9 - 4 with options [3, 5, 7]. If the player picks 7 and
                            // isCorrect is false, 7 turns red, 5 turns green and 3 turns light
                            // gray. If the player picks 5 and isCorrect is true, only 5 turns
                            // green. Before any pick, all three tiles are white.
                            val bgCol = when {
                                selectedAnswer.value == null -> Color.White
                                isSelected && isCorrect.value == true -> Color(0xFF22C55E)
                                isSelected && isCorrect.value == false -> Color(0xFFEF4444)
                                !isSelected && isTheCorrect -> Color(0xFF22C55E)
                                else -> Color(0xFFF3F4F6)
                            }
                            // White text sits on the red or green tiles, and dark gray text sits
                            // on white or light gray tiles.
                            val textCol = if (selectedAnswer.value != null && (isSelected || isTheCorrect)) Color.White else Color(0xFF374151)
                            // While selectedAnswer is null, a tile has a shadow and a green border
                            // and accepts clicks. Once an answer is set, tiles go flat, the border
                            // turns transparent and clicking is disabled.
                            Box(modifier = Modifier.size(76.dp).shadow(if (selectedAnswer.value == null) 4.dp else 0.dp, RoundedCornerShape(16.dp))
                                .clip(RoundedCornerShape(16.dp)).background(bgCol)
                                .border(3.dp, if (selectedAnswer.value == null) Color(0xFFA7F3D0) else Color.Transparent, RoundedCornerShape(16.dp))
                                .clickable(enabled = selectedAnswer.value == null) {
                                    onAnswerClick(opt, coroutineScope, selectedAnswer, num1, num2, isCorrect, score, maxRounds, gameId, kidId, kidPin, currentRound, maxNumber, options, gameState, isSubmitting)
                                }, contentAlignment = Alignment.Center) {
                                Text(opt.toString(), color = textCol, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
            GameState.GAME_OVER -> {
                // restartGame(gameState) runs inside remember, so it is evaluated once and its
                // result is kept across recompositions and passed as onPlayAgain.
                GameOverPanel(score = score.value, isSubmitting = isSubmitting.value, accentColor = accentColor, primaryColor = primaryColor, onNavigateBack = onNavigateBack, onPlayAgain = remember { restartGame(gameState) })
            }
            else -> {}
        }
    }
}
