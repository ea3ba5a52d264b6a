/*
 * Runs a five-round multiple-choice multiplication practice for one kid and reports the finished
 * game to the server. On entry a one-time effect fetches the kid's game config and reads the
 * allowed tables. The game then either starts at once, when exactly one table is allowed, or shows
 * a table picker. Every answer is scored, and after a one-second pause the next question is built;
 * after the last round the state moves to GAME_OVER and saveGameScore is called. All game state
 * lives in remembered Compose variables shared by the local functions generateQuestion and
 * handleAnswer and by the UI, and the GameState value picks which panel AnimatedContent shows.
 */
package com.brarora.magic.ui.games

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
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
 * kidId and kidPin are passed with both server calls, the config fetch and the score save; gameId
 * selects the config and is put into the score request.
 */
@Composable
fun MathMultBasicScreen(
    prefs: PreferencesManager,
    kidId: String,
    kidPin: String,
    gameId: String,
    onNavigateBack: () -> Unit
) {
    // An empty list means no restriction: questions draw tables from 1..9 and the picker lists 1
    // to 9.
    var allowedTables by remember { mutableStateOf<List<Int>>(emptyList()) }
    // Set only when the config fetch throws; shown on the picker card and cleared by "Jugar de
    // nuevo".
    var configError by remember { mutableStateOf<String?>(null) }
    // Stays LOADING until the LaunchedEffect below finishes, whether the fetch succeeds or fails.
    var state by remember { mutableStateOf(GameState.LOADING) }
    // Null makes generateQuestion pick a table at random for each question instead of sticking to
    // one.
    var selectedTable by remember { mutableStateOf<Int?>(null) }
    // Grows by 10 per correct answer, so five rounds give at most 50 points.
    var score by remember { mutableStateOf(0) }
    val maxRounds = 5
    // Counts from 1 to maxRounds; handleAnswer raises it only while it is below maxRounds.
    var currentRound by remember { mutableStateOf(1) }

    // num1 holds the table and num2 the multiplier in 1..10; their product is the correct answer,
    // worked out again wherever it is needed.
    var num1 by remember { mutableStateOf(1) }
    var num2 by remember { mutableStateOf(1) }
    // Three distinct values, one of them num1 * num2, in random order.
    var options by remember { mutableStateOf<List<Int>>(emptyList()) }
    // Non-null once the kid has tapped an option for this round; it locks further answers and
    // disables the buttons.
    var selectedAnswer by remember { mutableStateOf<Int?>(null) }
    // Null means not yet answered; true or false drives the feedback colours of the option
    // buttons.
    var isCorrect by remember { mutableStateOf<Boolean?>(null) }
    // True only while the score save call is running.
    var isSubmitting by remember { mutableStateOf(false) }
    var saveFailed by remember { mutableStateOf(false) }

    // The scope is tied to this composition, so a pending delay or save is cancelled if the screen
    // leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Clears the previous round's feedback before building a new question. Example: table 7 and
    // multiplier 4 give correct 28; wrong options are then drawn as products of 1..9 by 1..10
    // until three distinct values exist.
    fun generateQuestion() {
        selectedAnswer = null
        isCorrect = null
        // A fixed table wins; otherwise a random allowed table, or any of 1..9 when nothing is
        // allowed.
        val table = selectedTable ?: (if (allowedTables.isNotEmpty()) allowedTables.random() else (1..9).random())
        num1 = table
        num2 = (1..10).random()
        val correct = num1 * num2
        // A set starts with the correct answer and rejects repeated fakes, so the loop ends only
        // with three different values.
        val newOptions = mutableSetOf(correct)
        while (newOptions.size < 3) {
            val fake = (1..9).random() * (1..10).random()
            if (fake != correct) newOptions.add(fake)
        }
        // Shuffling keeps the correct answer from always sitting in the first button.
        options = newOptions.toList().shuffled()
    }

    // Records the tapped option, scores it, and after a pause either advances the round or ends
    // the game and saves.
    fun handleAnswer(answer: Int) {
        // Ignores a second tap in the same round, including one that arrives before the buttons
        // recompose as disabled.
        if (selectedAnswer != null) return
        selectedAnswer = answer
        val correct = num1 * num2
        if (answer == correct) {
            isCorrect = true
            score += 10
        } else {
            isCorrect = false
        }

        // The one-second delay leaves the green or red feedback visible before the next question
        // replaces it.
        coroutineScope.launch {
            delay(1000)
            // Example: answering in round 5 finds 5 not below 5, so the game ends; answering in
            // round 4 moves to round 5.
            if (currentRound < maxRounds) {
                currentRound++
                generateQuestion()
            } else {
                // The state switches before the network call, so the game-over card is already
                // shown while the save runs.
                state = GameState.GAME_OVER
                isSubmitting = true
                saveFailed = false
                // Any exception marks the save as failed, which shows a message on the card;
                // finally clears isSubmitting on both paths.
                try {
                    RetrofitClient.instance.saveGameScore(
                        GameScoreRequest(gameId),
                        kidId,
                        kidPin
                    )
                } catch (e: Exception) { e.printStackTrace(); saveFailed = true } finally { isSubmitting = false }
            }
        }
    }

    // Keyed on Unit, so it runs once when the screen enters composition and not on later
    // recompositions.
    LaunchedEffect(Unit) {
        try {
            val config = RetrofitClient.instance.getKidGameConfig(gameId, kidId, kidPin)
            // The value is accepted only as a list. Non-numeric entries are dropped and numbers
            // are truncated to Int, so [2, 5.0, "x"] becomes [2, 5]; any other shape gives an
            // empty list.
            val tables = config.params["allowed_tables"]
            allowedTables = if (tables is List<*>) {
                tables.mapNotNull { (it as? Number)?.toInt() }
            } else emptyList()
        } catch (e: Exception) {
            // On failure every table is offered, and the message explains that to the kid.
            allowedTables = emptyList()
            configError = "No se pudo cargar la configuración. Mostrando todas las tablas."
        }
        // Exactly one allowed table skips the picker. selectedTable is set before generateQuestion
        // so the first question uses it; zero or several tables go to the picker.
        if (allowedTables.size == 1) {
            selectedTable = allowedTables.first()
            generateQuestion()
            state = GameState.PLAYING
        } else {
            state = GameState.TABLE_SELECTION
        }
    }

    // Mirrors the fallback in generateQuestion: with no allowed tables the picker offers 1 to 9.
    val tablesToShow = if (allowedTables.isNotEmpty()) allowedTables else (1..9).toList()

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF3E8FF)) {
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Header de barra: Botón a la izquierda, Puntuación a la derecha
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The back button stays visible in every state, so the kid can leave even during
                // loading or saving.
                TextButton(
                    onClick = onNavigateBack,
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    Text(
                        text = "← Volver",
                        color = Color(0xFF007ACC),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }

                // Round and score show only while playing; with SpaceBetween the three header
                // items spread across the row.
                if (state == GameState.PLAYING) {
                    // Mostramos la ronda en el centro
                    Text(
                        text = "Ronda $currentRound/$maxRounds",
                        color = Color(0xFF9333EA),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    // Puntos a la derecha
                    Text(
                        text = "⭐ $score pts",
                        color = Color(0xFFD97706),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.End
                    )
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Animates between panels whenever state changes; each branch reads the shared
            // variables directly.
            AnimatedContent(targetState = state, label = "gameState") { gameState ->
                when (gameState) {
                    GameState.LOADING -> {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            CircularProgressIndicator(color = Color(0xFFFFB306), strokeWidth = 4.dp, modifier = Modifier.size(48.dp))
                            Spacer(modifier = Modifier.height(16.dp))
                            Text(text = "Cargando configuración...", color = Color(0xFF3D4621))
                        }
                    }
                    GameState.TABLE_SELECTION -> {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFFFFFCF3)),
                            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
                        ) {
                            Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("¿Qué tabla quieres repasar hoy?", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color(0xFF3D4621), textAlign = TextAlign.Center)
                                // Shown only after a failed config fetch, under the picker title.
                                if (configError != null) {
                                    Spacer(modifier = Modifier.height(8.dp))
                                    Text(configError!!, color = Color(0xFFA01900), fontSize = 13.sp, textAlign = TextAlign.Center)
                                }
                                Spacer(modifier = Modifier.height(20.dp))
                                // Each button fixes the table and generates the first question
                                // before switching to PLAYING, so the question is ready when the
                                // panel appears.
                                tablesToShow.forEach { table ->
                                    Button(
                                        onClick = { selectedTable = table; generateQuestion(); state = GameState.PLAYING },
                                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFA01900), contentColor = Color.White),
                                        shape = RoundedCornerShape(8.dp)
                                    ) {
                                        Text("Tablas del $table", fontWeight = FontWeight.Bold)
                                    }
                                }
                            }
                        }
                    }
                    GameState.PLAYING -> {
                        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                colors = CardDefaults.cardColors(containerColor = Color(0xFFFFFCF3)),
                                elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
                                shape = RoundedCornerShape(16.dp)
                            ) {
                                Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                    Text("¿Cuánto es $num1 por $num2?", fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFF3D4621), textAlign = TextAlign.Center)
                                    Spacer(modifier = Modifier.height(24.dp))
                                    options.forEach { opt ->
                                        val isSelected = selectedAnswer == opt
                                        // Before an answer every option has the same colour.
                                        // Afterwards the tapped option turns green if right or
                                        // dark red if wrong, and when the pick was wrong the
                                        // correct option also turns green.
                                        val container = when {
                                            isCorrect == null -> Color(0xFFA01900)
                                            isSelected && isCorrect == true -> Color(0xFF009900)
                                            isSelected && isCorrect == false -> Color(0xFFA40000)
                                            opt == (num1 * num2) -> Color(0xFF009900)
                                            else -> Color(0xFFA01900)
                                        }
                                        // Buttons disable once an answer is chosen.
                                        // disabledContainerColor reuses the feedback colour so
                                        // disabling does not grey out the result.
                                        Button(
                                            onClick = { handleAnswer(opt) },
                                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                            enabled = selectedAnswer == null,
                                            colors = ButtonDefaults.buttonColors(containerColor = container, contentColor = Color.White, disabledContainerColor = container),
                                            shape = RoundedCornerShape(8.dp)
                                        ) {
                                            Text(opt.toString(), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    GameState.GAME_OVER -> {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFFFFFCF3)),
                            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
                            shape = RoundedCornerShape(16.dp)
                        ) {
                            Column(modifier = Modifier.padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("¡Práctica terminada!", fontSize = 26.sp, fontWeight = FontWeight.Bold, color = Color(0xFF3D4621), textAlign = TextAlign.Center)
                                Spacer(modifier = Modifier.height(8.dp))
                                Text("Puntuación final:", color = Color.Gray)
                                // Shows the score reached after the last round; it stays until
                                // "Jugar de nuevo" resets it.
                                Text("$score pts", fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFFFFB306))
                                // Shown only if saveGameScore threw.
                                if (saveFailed) Text("No se pudo guardar la puntuación.", color = Color(0xFFA40000), textAlign = TextAlign.Center)
                                Spacer(modifier = Modifier.height(24.dp))
                                // This resets everything needed for a new game, keeping the kid's
                                // allowed tables, then returns to table selection. The next question is
                                // generated when a table is picked.
                                Button(
                                    onClick = { configError = null; selectedTable = null; score = 0; currentRound = 1; state = GameState.TABLE_SELECTION },
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFA01900), contentColor = Color.White),
                                    shape = RoundedCornerShape(10.dp)
                                ) { Text("Jugar de nuevo", fontWeight = FontWeight.Bold) }
                            }
                        }
                    }
                }
            }
        }
    }
}
