/*
 * Runs a five-round addition quiz screen. The composable keeps every piece of game state in
 * remembered MutableState holders and loads the largest addend from a config request, showing a
 * spinner until that request ends. A private class receives those same holders and draws the body
 * for each GameState inside AnimatedContent. Clicks hand the holders to startRoundClick,
 * answerClick and restartGame, so the header above and the animated body recompose from the same
 * state objects. No round can begin before the config load moves state out of LOADING.
 */
package com.brarora.magic.ui.games

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarora.magic.api.RetrofitClient
import com.brarora.magic.data.PreferencesManager
import kotlinx.coroutines.CoroutineScope

/**
 * Addition game of five rounds worth 10 points each, with both addends up to the kid's max_number.
 * The game starts only once the config request has finished.
 */
@Composable
fun MathSumBasicScreen(
    prefs: PreferencesManager,
    kidId: String,
    kidPin: String,
    gameId: String,
    onNavigateBack: () -> Unit
) {
    // Each value is a remembered MutableState, so it survives recomposition and can be passed by
    // reference to the content class; a write from any click handler recomposes every reader.
    val state = remember { mutableStateOf(GameState.LOADING) }
    val score = remember { mutableStateOf(0) }
    val currentRound = remember { mutableStateOf(1) }
    // This is a plain constant, not state; it is passed to the content class and shown in the
    // header.
    val maxRounds = 5
    val num1 = remember { mutableStateOf(0) }
    val num2 = remember { mutableStateOf(0) }
    val options = remember { mutableStateOf(listOf<Int>()) }
    val selectedAnswer = remember { mutableStateOf<Int?>(null) }
    val isCorrect = remember { mutableStateOf<Boolean?>(null) }
    val isSubmitting = remember { mutableStateOf(false) }
    // Twenty is the addend limit shown until the config arrives, and the same value is used as the
    // fallback.
    val maxNumber = remember { mutableStateOf(20) }
    // The scope is tied to this composition, so coroutines started from clicks are cancelled when
    // the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Loaded once; a missing or non-numeric max_number, one below 1 (an empty range for the
    // addends), or a failed call, gives 20.
    LaunchedEffect(Unit) {
        try {
            val config = RetrofitClient.instance.getKidGameConfig(gameId, kidId, kidPin)
            // For example, a params value of 12.0 becomes 12, while the string "12" fails the
            // Number cast and 0 fails takeIf, so both of those give 20.
            maxNumber.value = (config.params["max_number"] as? Number)?.toInt()?.takeIf { it >= 1 } ?: 20
        } catch (e: Exception) {
            maxNumber.value = 20
        } finally {
            // Because this runs in finally, state leaves LOADING whether the request returns or
            // throws, and the spinner cannot remain on screen.
            state.value = GameState.TABLE_SELECTION
        }
    }

    val primaryColor = Color(0xFF1D4ED8)
    val accentColor = Color(0xFF3B82F6)
    // With no keys, the content object is built once. It keeps the same state holders, so it sees
    // every later value, but it also keeps the first onNavigateBack and coroutineScope even if new
    // ones arrive on recomposition.
    val content = remember {
        MathSumBasicScreenStateContent(
            accentColor, primaryColor, onNavigateBack, maxRounds, maxNumber, currentRound, score, selectedAnswer,
            isCorrect, num1, num2, options, state, coroutineScope, gameId, kidId, kidPin, isSubmitting
        )
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFEFF6FF)) {
        if (state.value == GameState.LOADING) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = accentColor) }
            // Returning from the Surface lambda here skips the header and body, so the spinner is
            // the only thing drawn while loading.
            return@Surface
        }
        Column(modifier = Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = onNavigateBack, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) {
                    Text("← Salir", color = primaryColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
                // Round and score only while a question is in play.
                if (state.value == GameState.PLAYING) {
                    Text("Ronda ${currentRound.value}/$maxRounds", color = accentColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text("⭐ ${score.value} pts", color = Color(0xFFD97706), fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            // AnimatedContent can show an outgoing and an incoming state at the same time, so the
            // body draws from the targetState it receives and not from state.value.
            AnimatedContent(targetState = state.value, label = "sumState") { targetState -> content(this, targetState) }
        }
    }
}

/**
 * This class holds references to the screen's state holders and configuration, and draws the body
 * for one GameState when it is called like a function.
 */
private class MathSumBasicScreenStateContent(
    private val accentColor: Color,
    private val primaryColor: Color,
    private val onNavigateBack: () -> Unit,
    private val maxRounds: Int,
    private val maxNumber: MutableState<Int>,
    private val currentRound: MutableState<Int>,
    private val score: MutableState<Int>,
    private val selectedAnswer: MutableState<Int?>,
    private val isCorrect: MutableState<Boolean?>,
    private val num1: MutableState<Int>,
    private val num2: MutableState<Int>,
    private val options: MutableState<List<Int>>,
    private val state: MutableState<GameState>,
    private val coroutineScope: CoroutineScope,
    private val gameId: String,
    private val kidId: String,
    private val kidPin: String,
    private val isSubmitting: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, targetState: GameState) {
        // LOADING never reaches this body, because the caller returns before AnimatedContent while
        // loading, so only the three listed states draw anything.
        when (targetState) {
            GameState.TABLE_SELECTION -> {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("➕ Sumas Simples", color = primaryColor, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("Hasta ${maxNumber.value} en cada número", color = accentColor, fontSize = 16.sp)
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("5 preguntas · $maxRounds rondas", color = Color.Gray, fontSize = 14.sp)
                    Spacer(modifier = Modifier.height(40.dp))
                    Button(
                        onClick = remember { startRoundClick(currentRound, score, maxNumber, selectedAnswer, isCorrect, num1, num2, options, state) },
                        modifier = Modifier.fillMaxWidth(0.8f).height(64.dp),
                        shape = RoundedCornerShape(20.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = accentColor)
                    ) { gameButtonLabel() }
                }
            }

            GameState.PLAYING -> {
                // The addends are read once, so the question text and the correctness check for
                // every tile use the same pair.
                val num1Val = num1.value
                val num2Val = num2.value
                Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        modifier = Modifier.fillMaxWidth().shadow(8.dp, RoundedCornerShape(24.dp)).background(Color.White).padding(horizontal = 16.dp, vertical = 24.dp),
                        contentAlignment = Alignment.Center
                    ) { Text("$num1Val + $num2Val = ?", color = primaryColor, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, maxLines = 1) }
                    Spacer(modifier = Modifier.height(36.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                        for (opt in options.value) {
                            val selected = selectedAnswer.value
                            val isSelected = selected == opt
                            // Correctness is decided from the addends, not from isCorrect; for 7 +
                            // 5, only the tile showing 12 matches.
                            val isTheCorrect = opt == num1Val + num2Val
                            // Before an answer, every tile is white. After one, the chosen tile is
                            // green or red according to isCorrect, the correct tile is green even
                            // if it was not chosen, and the rest turn grey. For example, picking
                            // 11 for 7 + 5 makes 11 red and 12 green.
                            val bgColor = when {
                                selected == null -> Color.White
                                isSelected && isCorrect.value == true -> Color(0xFF22C55E)
                                isSelected && isCorrect.value == false -> Color(0xFFEF4444)
                                !isSelected && isTheCorrect -> Color(0xFF22C55E)
                                else -> Color(0xFFF3F4F6)
                            }
                            // White text is used only on the coloured tiles, meaning the chosen
                            // one and the correct one; grey tiles keep dark text.
                            val textCol = if (selected != null && (isSelected || isTheCorrect)) Color.White else Color(0xFF374151)
                            // Shadow and border are dropped once an answer exists, so the tiles
                            // look inactive along with the disabled click.
                            val elevation = if (selected == null) 4.dp else 0.dp
                            val borderColor = if (selected == null) Color(0xFFBFDBFE) else Color.Transparent
                            Box(
                                modifier = Modifier.size(76.dp).shadow(elevation, RoundedCornerShape(16.dp)).clip(RoundedCornerShape(16.dp)).background(bgColor)
                                    .border(3.dp, borderColor, RoundedCornerShape(16.dp))
                                    .clickable(
                                        enabled = selected == null,
                                        onClick = answerClick(
                                            opt, coroutineScope, selectedAnswer, num1, num2, isCorrect,
                                            score, maxRounds, gameId, kidId, kidPin,
                                            currentRound, maxNumber, options, state, isSubmitting
                                        )
                                    ),
                                contentAlignment = Alignment.Center
                            ) { Text("${opt}", color = textCol, fontSize = 22.sp, fontWeight = FontWeight.Bold) }
                        }
                    }
                }
            }

            GameState.GAME_OVER -> {
                // The restart handler is remembered once and given only the state holder; the
                // score and submitting flag are read fresh on each recomposition.
                GameOverPanel(score.value, isSubmitting.value, accentColor, primaryColor, onNavigateBack, remember { restartGame(state) })
            }

            else -> {}
        }
    }
}
