/*
 * Holds the round logic that the addition, subtraction and division games share, plus the
 * final-card composable. Every start handler goes through startRounds, which resets round, score
 * and answer and builds the first question. Every option click goes through scoreAnswer, which
 * scores the round once and waits. It then builds the next question with the same generator, or it
 * ends the game and saves the score. The generators write the numbers and the three options into
 * the caller's state holders, so the screens only read them. The final card reads saveFailed,
 * which only scoreAnswer sets.
 */
package com.brarora.magic.ui.games

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarora.magic.api.GameScoreRequest
import com.brarora.magic.api.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Rules and panels shared by the games' state-content classes. Each game is five rounds with three
// options and 10 points a right answer, as in the whole game screens.

// Whether the last score save failed, told on the final card. One game is on screen at a time, so
// one flag serves every game played through these handlers; each save clears it first.
private val saveFailed = mutableStateOf(false)

/** Label of the start button of the addition and subtraction games. */
@Composable
internal fun gameButtonLabel() {
    Text(text = "¡A JUGAR!", fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, color = Color.White)
}

/** The final card: the score, a spinner while it is saved, then the way out and a new game. */
@Composable
internal fun GameOverPanel(
    score: Int,
    isSubmitting: Boolean,
    accentColor: Color,
    primaryColor: Color,
    onNavigateBack: () -> Unit,
    onPlayAgain: () -> Unit
) {
    Column(Modifier.fillMaxWidth().padding(top = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // At 10 points a right answer, three correct answers reach the 30 needed for the star.
        Text(if (score >= 30) "⭐" else "🤔", fontSize = 80.sp)
        Spacer(Modifier.height(16.dp))
        Text("¡Terminado!", color = primaryColor, fontSize = 36.sp, fontWeight = FontWeight.ExtraBold)
        Text("Puntuación final: $score pts", color = accentColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // saveFailed is module state, not a parameter, so this line reflects the last save made
        // through scoreAnswer.
        if (saveFailed.value) Text("No se pudo guardar la puntuación.", color = Color(0xFFB91C1C), fontSize = 16.sp)
        Spacer(Modifier.height(32.dp))
        // While the score is being saved, both buttons are hidden, so the player cannot leave or
        // restart during the save.
        if (isSubmitting) CircularProgressIndicator(color = accentColor)
        else {
            Button(
                onClick = onNavigateBack,
                modifier = Modifier.fillMaxWidth(0.8f).height(60.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accentColor)
            ) { Text("← Salir del Juego", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color.White) }
            Spacer(Modifier.height(12.dp))
            TextButton(onClick = onPlayAgain) { Text("Jugar de nuevo", color = primaryColor, fontWeight = FontWeight.SemiBold) }
        }
    }
}

/** A handler back to the start screen. */
internal fun restartGame(state: MutableState<GameState>): () -> Unit = TableSelectionAction(state)

/** Addition: start button handler. */
internal fun startRoundClick(
    currentRound: MutableState<Int>, score: MutableState<Int>, maxNumber: MutableState<Int>,
    selectedAnswer: MutableState<Int?>, isCorrect: MutableState<Boolean?>,
    num1: MutableState<Int>, num2: MutableState<Int>, options: MutableState<List<Int>>, state: MutableState<GameState>
): () -> Unit = {
    startRounds(currentRound, score, selectedAnswer, isCorrect, state) { sumQuestion(maxNumber.value, num1, num2, options) }
}

/** Subtraction: starts a game. */
internal fun startGame(
    currentRound: MutableState<Int>, score: MutableState<Int>, maxNumber: MutableState<Int>,
    selectedAnswer: MutableState<Int?>, isCorrect: MutableState<Boolean?>,
    num1: MutableState<Int>, num2: MutableState<Int>, options: MutableState<List<Int>>, gameState: MutableState<GameState>
) = startRounds(currentRound, score, selectedAnswer, isCorrect, gameState) { subQuestion(maxNumber.value, num1, num2, options) }

/** Addition: the click handler of one option. */
internal fun answerClick(
    opt: Int, coroutineScope: CoroutineScope, selectedAnswer: MutableState<Int?>, num1: MutableState<Int>,
    num2: MutableState<Int>, isCorrect: MutableState<Boolean?>, score: MutableState<Int>, maxRounds: Int,
    gameId: String, kidId: String, kidPin: String, currentRound: MutableState<Int>, maxNumber: MutableState<Int>,
    options: MutableState<List<Int>>, state: MutableState<GameState>, isSubmitting: MutableState<Boolean>
): () -> Unit = {
    scoreAnswer(
        opt, num1.value + num2.value, coroutineScope, selectedAnswer, isCorrect, score, currentRound, maxRounds,
        state, isSubmitting, gameId, kidId, kidPin
    ) { sumQuestion(maxNumber.value, num1, num2, options) }
}

/** Subtraction: scores one option. */
internal fun onAnswerClick(
    opt: Int, coroutineScope: CoroutineScope, selectedAnswer: MutableState<Int?>, num1: MutableState<Int>,
    num2: MutableState<Int>, isCorrect: MutableState<Boolean?>, score: MutableState<Int>, maxRounds: Int,
    gameId: String?, kidId: String?, kidPin: String?, currentRound: MutableState<Int>, maxNumber: MutableState<Int>,
    options: MutableState<List<Int>>, gameState: MutableState<GameState>, isSubmitting: MutableState<Boolean>
) = scoreAnswer(
    opt, num1.value - num2.value, coroutineScope, selectedAnswer, isCorrect, score, currentRound, maxRounds,
    gameState, isSubmitting, gameId, kidId, kidPin
) { subQuestion(maxNumber.value, num1, num2, options) }

/** Division: starts a game with a fixed divisor, or with null one of allowedDivisors each round. */
internal fun startDivision(
    fixedDivisor: Int?, selectedDivisor: MutableState<Int?>, currentRound: MutableState<Int>, score: MutableState<Int>,
    allowedDivisors: MutableState<List<Int>>, selectedAnswer: MutableState<Int?>, isCorrect: MutableState<Boolean?>,
    divisor: MutableState<Int>, dividend: MutableState<Int>, options: MutableState<List<Int>>, state: MutableState<GameState>
) {
    // Stored before the first question. handleAnswer later reads it to decide between keeping this
    // divisor (non-null) and drawing a new one each round (null).
    selectedDivisor.value = fixedDivisor
    startRounds(currentRound, score, selectedAnswer, isCorrect, state) {
        // For a null fixedDivisor, the draw happens here for the first question only. Later
        // questions draw again in handleAnswer.
        divQuestion(fixedDivisor ?: allowedDivisors.value.random(), dividend, divisor, options)
    }
}

/** Division: the "Todas" button, each question takes one of the allowed divisors. */
internal fun allDivisorsClick(
    selectedDivisor: MutableState<Int?>, currentRound: MutableState<Int>, score: MutableState<Int>,
    allowedDivisors: MutableState<List<Int>>, selectedAnswer: MutableState<Int?>, isCorrect: MutableState<Boolean?>,
    divisor: MutableState<Int>, dividend: MutableState<Int>, options: MutableState<List<Int>>, state: MutableState<GameState>
): () -> Unit = {
    startDivision(null, selectedDivisor, currentRound, score, allowedDivisors, selectedAnswer, isCorrect, divisor, dividend, options, state)
}

/** Division: scores one option; the next question keeps the chosen divisor, or draws one. */
internal fun handleAnswer(
    coroutineScope: CoroutineScope, selectedAnswer: MutableState<Int?>, dividend: MutableState<Int>,
    divisor: MutableState<Int>, isCorrect: MutableState<Boolean?>, score: MutableState<Int>, maxRounds: Int,
    gameId: String, kidId: String, kidPin: String, currentRound: MutableState<Int>, selectedDivisor: MutableState<Int?>,
    allowedDivisors: MutableState<List<Int>>, options: MutableState<List<Int>>, state: MutableState<GameState>,
    isSubmitting: MutableState<Boolean>, opt: Int
) = scoreAnswer(
    opt, dividend.value / divisor.value, coroutineScope, selectedAnswer, isCorrect, score, currentRound, maxRounds,
    state, isSubmitting, gameId, kidId, kidPin
) { divQuestion(selectedDivisor.value ?: allowedDivisors.value.random(), dividend, divisor, options) }

/** Multiplication: the next question from the allowed tables (any of 1 to 9 when none). */
internal fun nextQuestion(num1: MutableState<Int>, num2: MutableState<Int>, options: MutableState<List<Int>>, allowedTables: List<Int>) {
    // An empty allowedTables means any table from 1 to 9. num2 runs to 10, so a question can be 7
    // x 10 = 70.
    num1.value = if (allowedTables.isNotEmpty()) allowedTables.random() else (1..9).random()
    num2.value = (1..10).random()
    val correct = num1.value * num2.value
    // The set keeps the three options distinct. The loop keeps drawing until two different wrong
    // products are in it.
    val newOptions = mutableSetOf(correct)
    // Wrong answers are other products of the tables, so they look plausible.
    while (newOptions.size < 3) {
        // A fake equal to an earlier fake is absorbed by the set and drawn again. A fake equal to
        // correct is skipped.
        val fake = (1..9).random() * (1..10).random()
        if (fake != correct) newOptions.add(fake)
    }
    // Shuffled so that the correct product's position changes between questions.
    options.value = newOptions.toList().shuffled()
}

// Round one: score and round start again, the answer is cleared and the first question shown.
private fun startRounds(
    currentRound: MutableState<Int>, score: MutableState<Int>, selectedAnswer: MutableState<Int?>,
    isCorrect: MutableState<Boolean?>, state: MutableState<GameState>, firstQuestion: () -> Unit
) {
    // Rounds count from 1, and scoreAnswer compares this value against maxRounds.
    currentRound.value = 1
    score.value = 0
    selectedAnswer.value = null
    isCorrect.value = null
    // The question is built before the switch to PLAYING, so the first playing frame already shows
    // the new numbers and options.
    firstQuestion()
    state.value = GameState.PLAYING
}

// Scores the first answer of a round only, leaves the feedback up for a second, then shows the
// next question, or after the last round the final card while the score is saved.
private fun scoreAnswer(
    answer: Int, correct: Int, coroutineScope: CoroutineScope, selectedAnswer: MutableState<Int?>,
    isCorrect: MutableState<Boolean?>, score: MutableState<Int>, currentRound: MutableState<Int>, maxRounds: Int,
    state: MutableState<GameState>, isSubmitting: MutableState<Boolean>, gameId: String?, kidId: String?,
    kidPin: String?, nextQuestion: () -> Unit
) {
    // A non-null selectedAnswer means this round is already answered. Further taps during the
    // pause return here, so a round adds at most 10.
    if (selectedAnswer.value != null) return
    selectedAnswer.value = answer
    isCorrect.value = answer == correct
    // 10 points per right answer, so five right answers give 50.
    if (answer == correct) score.value += 10
    coroutineScope.launch {
        // The feedback stays up for this second. The round check runs after it, so it sees the
        // round that was just answered.
        delay(1000)
        // With maxRounds 5, answers in rounds 1 to 4 move on to the next round, and the answer in
        // round 5 ends the game.
        if (currentRound.value < maxRounds) {
            currentRound.value++
            selectedAnswer.value = null
            isCorrect.value = null
            // The answer and its colour were cleared just before, so the new options start
            // unanswered.
            nextQuestion()
        } else {
            // GAME_OVER and isSubmitting are both set before the call suspends, so the final card
            // first appears with its spinner.
            state.value = GameState.GAME_OVER
            isSubmitting.value = true
            // Cleared here so that a failure from an earlier game does not show on this card.
            saveFailed.value = false
            try {
                // Null ids and PIN are sent as empty strings. Any exception marks the save as
                // failed. finally hides the spinner either way, which brings the buttons back.
                RetrofitClient.instance.saveGameScore(GameScoreRequest(gameId.orEmpty()), kidId.orEmpty(), kidPin.orEmpty())
            } catch (e: Exception) { e.printStackTrace(); saveFailed.value = true } finally { isSubmitting.value = false }
        }
    }
}

// Both addends within 1..maxNumber.
private fun sumQuestion(maxNumber: Int, num1: MutableState<Int>, num2: MutableState<Int>, options: MutableState<List<Int>>) {
    // With maxNumber 10, sums run from 2 to 20.
    num1.value = (1..maxNumber).random()
    num2.value = (1..maxNumber).random()
    // Wrong options lie within 5 of the sum. Values below 0 are drawn again.
    options.value = threeOptions(num1.value + num2.value, spread = 5, min = 0)
}

// The subtrahend never passes the minuend, so the answer is never negative.
private fun subQuestion(maxNumber: Int, num1: MutableState<Int>, num2: MutableState<Int>, options: MutableState<List<Int>>) {
    num1.value = (1..maxNumber).random()
    // num2 may be 0 or equal to num1, so answers run from 0 to num1.
    num2.value = (0..num1.value).random()
    options.value = threeOptions(num1.value - num2.value, spread = 5, min = 0)
}

// The dividend is d times a quotient from 1 to 10, so the division is always exact.
private fun divQuestion(d: Int, dividend: MutableState<Int>, divisor: MutableState<Int>, options: MutableState<List<Int>>) {
    // With d = 4 and quotient 7, the question is 28 ÷ 4, and the options lie within 3 of 7, none
    // below 1.
    val quotient = (1..10).random()
    divisor.value = d
    dividend.value = d * quotient
    options.value = threeOptions(quotient, spread = 3, min = 1)
}

// The right answer and two other values near it, none below min, in random order.
private fun threeOptions(correct: Int, spread: Int, min: Int): List<Int> {
    // Seeding the set with correct keeps it among the three, and duplicates are drawn again. An
    // offset of 0 adds nothing, so the loop simply draws once more.
    val options = mutableSetOf(correct)
    while (options.size < 3) {
        val wrong = correct + (-spread..spread).random()
        // min is checked only for wrong values. In subtraction a correct 0 stays, and the two
        // wrong values come from 1 to 5.
        if (wrong >= min) options.add(wrong)
    }
    // shuffled returns a new list, so the set's order, with correct first, does not give the
    // answer away.
    return options.shuffled()
}
