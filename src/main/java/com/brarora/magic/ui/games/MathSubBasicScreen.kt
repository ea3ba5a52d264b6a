/*
 * Runs a five-round subtraction quiz for one kid and game, then asks the server to record that the
 * game was played. A one-time effect loads the largest first operand from the kid's game config,
 * and a spinner covers the screen until it finishes. After that the start screen appears, the quiz
 * plays, and the end screen follows. The start button, generateQuestion and handleAnswer share the
 * remembered state values. The start button resets score and round before generateQuestion builds
 * a question; handleAnswer then locks the question and, one second later, either advances or ends
 * the game.
 */
package com.brarora.magic.ui.games

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarora.magic.api.GameScoreRequest
import com.brarora.magic.api.RetrofitClient
import com.brarora.magic.data.PreferencesManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * kidId and kidPin go with gameId to both network calls, and onNavigateBack is called directly by
 * both exit buttons, with no save attempted from them.
 */
@Composable
fun MathSubBasicScreen(
    prefs: PreferencesManager,
    kidId: String,
    kidPin: String,
    gameId: String,
    onNavigateBack: () -> Unit
) {
    // Changes only in two places: the start button moves it to PLAYING, and the last answer moves
    // it to GAME_OVER; this screen has no path back to the start screen.
    var state by remember { mutableStateOf(GameState.TABLE_SELECTION) }
    // Rises by 10 for each correct answer, so with five rounds it ends between 0 and 50.
    var score by remember { mutableStateOf(0) }
    // Counts from 1, so the top bar reads 1/5 on the first question and 5/5 on the last.
    var currentRound by remember { mutableStateOf(1) }
    // The end screen's "/50" text and its threshold of 30 both assume this count of 5 at 10 points
    // each.
    val maxRounds = 5

    // num1 is drawn from 1..maxNumber and num2 from 0..num1, so num1 - num2 is never negative.
    var num1 by remember { mutableStateOf(0) }
    var num2 by remember { mutableStateOf(0) }
    // Always holds three distinct values once a question exists: the correct answer and two
    // distractors.
    var options by remember { mutableStateOf(listOf<Int>()) }
    // Null means the current question is still open; any value both disables the option buttons
    // and makes handleAnswer ignore further taps.
    var selectedAnswer by remember { mutableStateOf<Int?>(null) }
    // Null until an answer is picked, then true or false; it only picks the colour of the chosen
    // button.
    var isCorrect by remember { mutableStateOf<Boolean?>(null) }
    var isSubmitting by remember { mutableStateOf(false) }
    // Set only when the save request throws, and never cleared while the screen lives.
    var saveFailed by remember { mutableStateOf(false) }

    // Stays at 20 until the config request completes.
    var maxNumber by remember { mutableStateOf(20) }

    // Starts true so the spinner shows on the first frame, before the request has begun.
    var isLoadingConfig by remember { mutableStateOf(true) }
    // Keyed on Unit, so it runs once when the screen enters composition and not again on
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            val config = RetrofitClient.instance.getKidGameConfig(gameId, kidId, kidPin)
            val mx = config.params["max_number"]
            // A missing key, a non-numeric value or one below 1 also yields 20. A decimal number
            // is truncated, so 12.9 becomes 12. The value must be at least 1, because
            // (1..maxNumber).random() throws on an empty range.
            maxNumber = (mx as? Number)?.toInt()?.takeIf { it >= 1 } ?: 20
        } catch (e: Exception) {
            // Any failure, whether network, parsing or a missing config, falls back to the same
            // default as a bad value.
            maxNumber = 20
        } finally {
            // In finally so the spinner goes away on success and on failure alike.
            isLoadingConfig = false
        }
    }

    // Tied to this composition, so a pending delay or save is cancelled if the screen leaves.
    val scope = rememberCoroutineScope()

    // Colors for basic subtraction
    val primaryColor = Color(0xFF065F46)
    val accentColor = Color(0xFF10B981)
    val backgroundColor = Color(0xFFECFDF5)

    // Example with maxNumber 20: a = 12 and b = 5 give a correct answer of 7, and distractors are
    // drawn from 2..12 except 7. Clearing selectedAnswer and isCorrect first reopens the option
    // buttons for the new question.
    fun generateQuestion() {
        selectedAnswer = null
        isCorrect = null
        val a = (1..maxNumber).random()
        // b may be 0 or equal to a, so answers of a and of 0 can both occur.
        val b = (0..a).random()
        num1 = a
        num2 = b 
        val correctAns = a - b
        
        // Correct answer plus two distinct non-negative distractors
        val newOptions = mutableSetOf(correctAns)
        // The loop always ends, because correctAns + 1 through correctAns + 5 are never negative.
        // When the answer is 0, the distractors come from 1..5 only.
        while (newOptions.size < 3) {
            val wrong = correctAns + (-5..5).random()
            if (wrong != correctAns && wrong >= 0) newOptions.add(wrong)
        }
        // Shuffled because the set's order would otherwise tend to put the correct answer first.
        options = newOptions.toList().shuffled()
    }

    fun handleAnswer(answer: Int) {
        // Guards against a second tap landing before recomposition disables the buttons, which
        // would otherwise score twice or launch a second advance.
        if (selectedAnswer != null) return
        selectedAnswer = answer
        // Recomputed from the shown operands rather than stored, so it matches whatever question
        // is on screen.
        val correctAns = num1 - num2
        if (answer == correctAns) {
            isCorrect = true
            score += 10
        } else {
            isCorrect = false
        }
        
        scope.launch {
            // Keeps the answered question on screen for one second before the next one replaces
            // it.
            delay(1000)
            // With currentRound at 5 this is false, so the fifth answer ends the game rather than
            // starting a sixth round.
            if (currentRound < maxRounds) {
                // The round is increased before generateQuestion, which clears selectedAnswer and
                // so re-enables the buttons for the new round.
                currentRound++
                generateQuestion()
            } else {
                // The state switches before the request, so the end screen appears without waiting
                // on the network. A failed save is printed and told on the end screen, and the
                // final score stays on screen.
                state = GameState.GAME_OVER
                isSubmitting = true
                try {
                    RetrofitClient.instance.saveGameScore(
                        GameScoreRequest(gameId),
                        kidId, kidPin
                    )
                } catch (e: Exception) { e.printStackTrace(); saveFailed = true }
                finally { isSubmitting = false }
            }
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = backgroundColor) {
        if (isLoadingConfig) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = accentColor) }
            // Returning early keeps the start button out of reach until maxNumber has its final
            // value.
            return@Surface
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Minimal Top Bar
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shown in every state, including mid-game, where leaving sends no save request.
                TextButton(
                    onClick = onNavigateBack,
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    Text(
                        text = "← Salir",
                        color = primaryColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                
                // Round and score appear only while playing, leaving just the exit button at the
                // start and end.
                if (state == GameState.PLAYING) {
                    Text(
                        text = "Ronda $currentRound/$maxRounds",
                        color = accentColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    Text(
                        text = "⭐ $score pts",
                        color = Color(0xFFD97706),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.End
                    )
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Animates a transition whenever state changes. The branches read targetState rather
            // than state, so the outgoing content keeps showing its own screen during the
            // animation.
            AnimatedContent(
                targetState = state,
                label = "subState"
            ) { targetState ->
                when (targetState) {
                    GameState.TABLE_SELECTION -> {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = "🍎",
                                fontSize = 100.sp
                            )
                            Spacer(modifier = Modifier.height(16.dp))
                            Text(
                                text = "Resta Fácil",
                                fontSize = 40.sp,
                                fontWeight = FontWeight.ExtraBold,
                                color = primaryColor
                            )
                            Spacer(modifier = Modifier.height(32.dp))
                            // Score and round are reset before the first question is generated, so
                            // a replay would start clean.
                            Button(
                                onClick = {
                                    state = GameState.PLAYING
                                    score = 0
                                    currentRound = 1
                                    generateQuestion()
                                },
                                modifier = Modifier.fillMaxWidth().height(64.dp),
                                shape = RoundedCornerShape(16.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = accentColor)
                            ) {
                                Text(
                                    text = "¡A JUGAR!",
                                    fontSize = 24.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    color = Color.White
                                )
                            }
                        }
                    }
                    GameState.PLAYING -> {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Card(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                                shape = RoundedCornerShape(16.dp),
                                colors = CardDefaults.cardColors(containerColor = Color.White),
                                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
                            ) {
                                Column(modifier = Modifier.padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                    Text("🍏  -  🍎", fontSize = 60.sp) // Visual hint
                                    Spacer(modifier = Modifier.height(16.dp))
                                    Text(
                                        text = "$num1  -  $num2  =  ?",
                                        fontSize = 64.sp,
                                        fontWeight = FontWeight.ExtraBold,
                                        color = primaryColor
                                    )
                                }
                            }

                            Spacer(modifier = Modifier.height(24.dp))

                            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                                // Three options become one row of two and a row of one.
                                options.chunked(2).forEach { rowOptions ->
                                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                                        rowOptions.forEach { opt ->
                                            Button(
                                                onClick = { handleAnswer(opt) },
                                                modifier = Modifier.width(140.dp).height(72.dp),
                                                shape = RoundedCornerShape(16.dp),
                                                enabled = selectedAnswer == null,
                                                colors = ButtonDefaults.buttonColors(
                                                    containerColor = if (selectedAnswer == opt) {
                                                        if (isCorrect == true) Color(0xFF10B981) // Success Green
                                                        else Color(0xFFEF4444) // Error Red
                                                    } else Color.White,
                                                    contentColor = if (selectedAnswer == opt) Color.White else primaryColor
                                                ),
                                                border = BorderStroke(2.dp, if (selectedAnswer == opt) Color.Transparent else primaryColor)
                                            ) {
                                                Text(
                                                    text = "$opt",
                                                    fontSize = 32.sp,
                                                    fontWeight = FontWeight.ExtraBold
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    GameState.GAME_OVER -> {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // A score of 30 or more means at least three of the five answers were
                            // correct.
                            Text(text = if (score >= 30) "⭐" else "🤔", fontSize = 100.sp)
                            Spacer(modifier = Modifier.height(16.dp))
                            Text(
                                text = "¡Terminado!",
                                fontSize = 40.sp,
                                fontWeight = FontWeight.ExtraBold,
                                color = primaryColor
                            )
                            // The maximum of 50 is five rounds of 10 points each.
                            Text(
                                text = "Puntaje: $score/50",
                                fontSize = 24.sp,
                                color = accentColor,
                                fontWeight = FontWeight.Bold
                            )
                            // The final score above stays visible whether or not the save
                            // succeeded.
                            if (saveFailed) Text("No se pudo guardar la puntuación.", fontSize = 16.sp, color = Color(0xFFB91C1C))
                            Spacer(modifier = Modifier.height(32.dp))
                            // Leaves through the same callback as the top-bar exit; the save
                            // launched earlier is not awaited here.
                            Button(
                                onClick = onNavigateBack,
                                modifier = Modifier.fillMaxWidth().height(64.dp),
                                shape = RoundedCornerShape(16.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981))
                            ) {
                                Text(
                                    text = "← Salir del Juego",
                                    fontSize = 24.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    color = Color.White
                                )
                            }
                        }
                    }
                    else -> {}
                }
            }
        }
    }
}
