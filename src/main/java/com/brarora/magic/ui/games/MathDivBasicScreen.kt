/*
 * Runs a five-round division quiz for a kid profile and saves the result to the server at the end.
 * A one-time fetch of the game config sets which divisors the player may choose, and the screen
 * shows a spinner until that fetch ends. The screen state moves from TABLE_SELECTION to PLAYING
 * when a divisor is picked, then to GAME_OVER after the last answer. The remembered state holders
 * are shared by generateQuestion, handleAnswer and the UI branches. Each answer locks the buttons,
 * and a coroutine then moves on after one second.
 */
package com.brarora.magic.ui.games

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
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
 * The kid id and PIN are passed unchanged to both server calls, the config fetch and the score
 * save. Both the header back button and the game-over button call onNavigateBack.
 */
@Composable
fun MathDivBasicScreen(
    prefs: PreferencesManager,
    kidId: String,
    kidPin: String,
    gameId: String,
    onNavigateBack: () -> Unit
) {
    // Defaults to 1 through 9, so the divisor grid has entries even when the config has no usable
    // list. The LaunchedEffect below replaces it with the server's value.
    var allowedDivisors by remember { mutableStateOf<List<Int>>((1..9).toList()) }
    // Gates the whole screen: only a spinner is shown until the config fetch has finished, whether
    // it succeeded or failed.
    var configLoaded by remember { mutableStateOf(false) }

    // The current phase. AnimatedContent reads it to pick which layout to draw.
    val state = remember { mutableStateOf(GameState.TABLE_SELECTION) }
    // Stays null until a grid button is pressed. handleAnswer then reuses it, so every round of a
    // game uses the same divisor.
    val selectedDivisor = remember { mutableStateOf<Int?>(null) }

    // Game Logic
    val score = remember { mutableStateOf(0) }
    // Fixed round count. It also sets the maximum score on the game-over card: 5 × 10 = 50.
    val maxRounds = 5
    // Counts from 1, so the header reads e.g. "Ronda 3/5" during the third round.
    val currentRound = remember { mutableStateOf(1) }

    // Current problem
    val dividend = remember { mutableStateOf(0) }
    // Starts at 1, so dividend / divisor in handleAnswer is defined before any question exists.
    val divisor = remember { mutableStateOf(1) }
    // Holds three distinct positive answers in random order, written by generateQuestion.
    val options = remember { mutableStateOf<List<Int>>(emptyList()) }

    // Answer feedback
    val selectedAnswer = remember { mutableStateOf<Int?>(null) }
    // Null while the round is unanswered. It is set in the same step as selectedAnswer and decides
    // green or red feedback.
    val isCorrect = remember { mutableStateOf<Boolean?>(null) }

    // True only while the score request is awaited. The game-over card shows a spinner in that
    // time.
    val isSubmitting = remember { mutableStateOf(false) }
    // Set when the save call throws. Nothing in this screen clears it again.
    val saveFailed = remember { mutableStateOf(false) }
    // The scope is tied to this composition, so pending round delays and the save request are
    // cancelled if the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // The Unit key makes the fetch run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            val cfg = RetrofitClient.instance.getKidGameConfig(gameId, kidId, kidPin)
            // Any value that is not a list, or a missing key, yields null and falls through to the
            // 1–9 default.
            val raw = cfg.params["allowed_divisors"] as? List<*>
            // Non-numeric entries are dropped and numbers are truncated to Int, e.g. [3, 4.0, "x"]
            // becomes [3, 4]. If nothing is left, the list falls back to 1 through 9.
            val parsed = raw?.mapNotNull { (it as? Number)?.toInt() }
                ?.takeIf { it.isNotEmpty() } ?: (1..9).toList()
            allowedDivisors = parsed
        } catch (e: Exception) {
            // Network and parsing failures alike leave the player with the default divisors
            // instead of an error.
            allowedDivisors = (1..9).toList()
        } finally {
            // In finally, so the loading spinner is dismissed on both success and failure.
            configLoaded = true
        }
    }

    // Palette shared by the header, buttons, cards and progress indicators below.
    val primaryColor = Color(0xFFC2410C)
    val accentColor = Color(0xFFF97316)
    val bgColor = Color(0xFFFFF7ED)

    // Sets up one round for divisor d. The dividend is built as d times a quotient from 1 to 10,
    // so the division is always exact. For example, d = 7 and a quotient of 4 give 28 : 7. The
    // previous answer and its feedback are cleared, which re-enables the option buttons.
    fun generateQuestion(d: Int) {
        selectedAnswer.value = null
        isCorrect.value = null
        divisor.value = d
        
        // Ensure result is between 1 and 10
        val correct = (1..10).random()
        dividend.value = d * correct
        
        // Starting the set with the correct answer means duplicates collapse, and the loop keeps
        // adding offsets of up to ±3 until there are two distinct wrong answers. Example: for
        // correct = 1, only offsets giving 2, 3 or 4 pass both checks, so the loop still ends.
        val possibleOptions = mutableSetOf(correct)
        while (possibleOptions.size < 3) {
            val wrong = correct + (-3..3).random()
            if (wrong != correct && wrong > 0) possibleOptions.add(wrong)
        }
        // Shuffled because the set keeps insertion order, which would otherwise always put the
        // correct answer first.
        options.value = possibleOptions.toList().shuffled()
    }

    // Called by each option button with that button's value. It scores the answer and schedules
    // the next round or the end of the game.
    fun handleAnswer(answer: Int) {
        // Ignores further taps after the first, even before recomposition has disabled the
        // buttons.
        if (selectedAnswer.value != null) return // already answered
        selectedAnswer.value = answer
        
        // Exact, because generateQuestion builds the dividend as divisor × quotient: e.g. 28 / 7 =
        // 4.
        val correct = dividend.value / divisor.value
        if (answer == correct) {
            isCorrect.value = true
            // Each correct answer is worth 10 points, and a wrong one adds nothing. Five rounds
            // give a range of 0 to 50.
            score.value += 10
        } else {
            isCorrect.value = false
        }
        
        // The one-second delay keeps the green or red feedback visible before the buttons are
        // reset.
        coroutineScope.launch {
            delay(1000)
            
            // Answers in rounds 1 to 4 advance the round. The answer in round 5 ends the game.
            if (currentRound.value < maxRounds) {
                currentRound.value++
                val nextD = selectedDivisor.value ?: allowedDivisors.random()
                generateQuestion(nextD)
            } else {
                // The phase switches before the request starts, so the game-over card appears at
                // once with its spinner.
                state.value = GameState.GAME_OVER
                
                isSubmitting.value = true
                try {
                    // Suspends until the server replies, sending the same kid id and PIN as the
                    // config fetch.
                    RetrofitClient.instance.saveGameScore(GameScoreRequest(gameId), kidId, kidPin)
                } catch(e: Exception) {
                    // A failed save is logged and flagged, and the card then shows the red "could
                    // not save" message.
                    e.printStackTrace()
                    saveFailed.value = true
                } finally {
                    // In finally, so the spinner is removed after both success and failure.
                    isSubmitting.value = false
                }
            }
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = bgColor) {
        // While the config is loading, only the centred spinner is drawn, and return@Surface skips
        // the game layout.
        if (!configLoaded) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = accentColor)
            }
            return@Surface
        }
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Header row. The back button is always shown, but the round counter and score appear
            // only while PLAYING.
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = onNavigateBack, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Volver", tint = primaryColor, modifier = Modifier.size(24.dp))
                        Spacer(modifier = Modifier.width(4.dp))
                        Text("Volver", color = primaryColor, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    }
                }
                if (state.value == GameState.PLAYING) {
                    Text(
                        text = "Ronda ${currentRound.value}/$maxRounds",
                        color = accentColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    Text(
                        text = "⭐ ${score.value} pts",
                        color = Color(0xFFD97706),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.End
                    )
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Animates between phases keyed on state.value. Branching on targetState rather than
            // state.value lets the outgoing layout keep drawing its own phase during the
            // transition.
            AnimatedContent(targetState = state.value, label = "divState") { targetState ->
                when (targetState) {
                    GameState.TABLE_SELECTION -> {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            Text("Elige un divisor 🧮", fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, color = accentColor)
                            // Matches the 1–10 quotient range that generateQuestion draws from.
                            Text("El cociente siempre irá del 1 al 10.", fontSize = 16.sp, color = Color.Gray, modifier = Modifier.padding(top = 8.dp, bottom = 24.dp))
                            
                            // Three columns. weight(1f) lets the grid take the column height left
                            // below the title texts.
                            LazyVerticalGrid(
                                columns = GridCells.Fixed(3),
                                contentPadding = PaddingValues(8.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                                modifier = Modifier.fillMaxWidth().weight(1f)
                            ) {
                                // One button per allowed divisor. A tap stores the divisor,
                                // switches to PLAYING and creates the first question.
                                items(allowedDivisors) { d ->
                                    Button(
                                        onClick = {
                                            selectedDivisor.value = d
                                            state.value = GameState.PLAYING
                                            generateQuestion(d)
                                        },
                                        shape = RoundedCornerShape(16.dp),
                                        colors = ButtonDefaults.buttonColors(containerColor = primaryColor),
                                        modifier = Modifier.fillMaxWidth().height(80.dp)
                                    ) {
                                        Text(d.toString(), fontSize = 28.sp, fontWeight = FontWeight.Black, color = Color.White)
                                    }
                                }
                            }
                        }
                    }
                    GameState.PLAYING -> {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top
                        ) {
                            Card(
                                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
                                colors = CardDefaults.cardColors(containerColor = Color.White),
                                shape = RoundedCornerShape(24.dp),
                                modifier = Modifier.fillMaxWidth().padding(16.dp)
                            ) {
                                // Draws the problem as "dividend : divisor = ?". The answer is
                                // never shown here, only through the button colours.
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Center
                                ) {
                                    Text(
                                        text = "${dividend.value}",
                                        fontSize = 56.sp,
                                        fontWeight = FontWeight.Black,
                                        color = Color(0xFF1A2E40)
                                    )
                                    Text(
                                        text = " : ",
                                        fontSize = 56.sp,
                                        fontWeight = FontWeight.Black,
                                        color = primaryColor
                                    )
                                    Text(
                                        text = "${divisor.value}",
                                        fontSize = 56.sp,
                                        fontWeight = FontWeight.Black,
                                        color = Color(0xFF1A2E40)
                                    )
                                    Text(
                                        text = " = ",
                                        fontSize = 56.sp,
                                        fontWeight = FontWeight.Black,
                                        color = primaryColor
                                    )
                                    Text(
                                        text = "?",
                                        fontSize = 56.sp,
                                        fontWeight = FontWeight.Black,
                                        color = accentColor
                                    )
                                }
                            }

                            Spacer(modifier = Modifier.height(48.dp))

                            Column(
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                                verticalArrangement = Arrangement.spacedBy(16.dp)
                            ) {
                                // Options are laid out in pairs, so three options give a row of
                                // two and a row of one.
                                options.value.chunked(2).forEach { rowOptions ->
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(16.dp)
                                    ) {
                                        rowOptions.forEach { option ->
                                            val isSelected = selectedAnswer.value == option
                                            // After answering, the chosen button turns green if
                                            // right and red if wrong. The other buttons keep the
                                            // primary colour.
                                            val resultColor = if (isSelected) {
                                                if (isCorrect.value == true) Color(0xFF4CAF50) else Color(0xFFF44336)
                                            } else primaryColor
                                            
                                            // Enabled only while unanswered. The disabled colour
                                            // keeps the chosen button green or red while the rest
                                            // turn light grey.
                                            Button(
                                                onClick = { handleAnswer(option) },
                                                enabled = selectedAnswer.value == null,
                                                colors = ButtonDefaults.buttonColors(
                                                    containerColor = resultColor,
                                                    disabledContainerColor = if (isSelected) resultColor else Color.LightGray
                                                ),
                                                shape = RoundedCornerShape(16.dp),
                                                modifier = Modifier.weight(1f).height(72.dp)
                                            ) {
                                                // Text is white on every button before answering.
                                                // Afterwards only the chosen button keeps white
                                                // text, and the others turn dark grey.
                                                Text(
                                                    text = "$option",
                                                    fontSize = 32.sp,
                                                    fontWeight = FontWeight.ExtraBold,
                                                    color = if (selectedAnswer.value == null) Color.White else if (isSelected) Color.White else Color.DarkGray
                                                )
                                            }
                                        }
                                        // Fills the empty half of a one-option row, so the lone
                                        // button keeps the same width as the paired ones.
                                        if (rowOptions.size == 1) Spacer(Modifier.weight(1f))
                                    }
                                }
                            }
                        }
                    }
                    GameState.GAME_OVER -> {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            Card(
                                shape = RoundedCornerShape(24.dp),
                                colors = CardDefaults.cardColors(containerColor = Color.White),
                                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
                                modifier = Modifier.padding(32.dp)
                            ) {
                                Column(
                                    modifier = Modifier.padding(48.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    Text("🌟", fontSize = 64.sp)
                                    Text("¡Genial!", fontSize = 36.sp, fontWeight = FontWeight.ExtraBold, color = primaryColor)
                                    // The maximum shown is maxRounds × 10, i.e. 50, the same total
                                    // handleAnswer can award.
                                    Text(
                                        text = "Tu puntuación: ${score.value} / ${maxRounds * 10}",
                                        fontSize = 18.sp,
                                        color = Color.DarkGray,
                                        modifier = Modifier.padding(top = 16.dp)
                                    )
                                    // Shows a spinner while saving, the red message after a failed
                                    // save, and otherwise the saved confirmation.
                                    if (isSubmitting.value) {
                                        CircularProgressIndicator(color = accentColor, modifier = Modifier.padding(top = 24.dp))
                                    } else if (saveFailed.value) {
                                        Text("No se pudo guardar la puntuación.", fontSize = 14.sp, color = Color(0xFFB91C1C), modifier = Modifier.padding(top = 24.dp))
                                    } else {
                                        Text("Guardado en tu récord. 🏆", fontSize = 14.sp, color = Color.Gray, modifier = Modifier.padding(top = 24.dp))
                                    }
                                    
                                    // Leaves the game through the same callback as the header back
                                    // button.
                                    Button(
                                        onClick = onNavigateBack,
                                        colors = ButtonDefaults.buttonColors(containerColor = accentColor),
                                        shape = RoundedCornerShape(12.dp),
                                        modifier = Modifier.padding(top = 32.dp).fillMaxWidth().height(56.dp)
                                    ) {
                                        Text("🎮 Volver a los Juegos", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                                    }
                                }
                            }
                        }
                    }
                    else -> {}
                }
            }
        }
    }
}
