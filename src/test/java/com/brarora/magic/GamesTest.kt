/*
 * Plays each math game through the UI as the stub kids lucia and mateo. Each question is read from
 * the on-screen texts with a regex and answered correctly, except in one test that answers wrongly
 * on purpose. The tests check the score text and that the backend recorded exactly one play today.
 * Some tests first change server state in runBlocking through RetrofitClient before launching the
 * app: a max number of zero for subtraction, and three earlier division scores. Texts are joined
 * with "|", so a question split across several Text nodes can still be matched.
 */
package com.brarora.magic

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import com.brarora.magic.api.GameScoreRequest
import com.brarora.magic.api.GameSettingsRequest
import com.brarora.magic.api.ParentLoginRequest
import com.brarora.magic.api.RetrofitClient
import kotlinx.coroutines.runBlocking
import org.junit.Test

class GamesTest : AppTest() {
    private val lucia = "1" to "1234"
    private val mateo = "2" to "5678"

    /**
     * Launches with the given kid stored, then scrolls the dashboard to the game and opens it.
     */
    private fun openGame(title: String, kid: Pair<String, String> = lucia) {
        launch(kid)
        scrollTo(title)
        click(title)
    }

    /** The two numbers of the question on screen. */
    private fun question(pattern: Regex): Pair<Int, Int> {
        waitFor("?", substring = true)
        // For example, texts ["Ronda 1/5", "7 + 3 = ?"] join to "Ronda 1/5|7 + 3 = ?", and the
        // addition regex yields 7 to 3.
        val match = pattern.find(compose.texts().joinToString("|")) ?: throw AssertionError("No question in ${compose.texts()}")
        return match.groupValues[1].toInt() to match.groupValues[2].toInt()
    }

    /** Plays five rounds answering each question right; returns the questions asked. */
    private fun playFiveRounds(pattern: Regex, answer: (Pair<Int, Int>) -> Int) = (1..5).map { round ->
        waitFor("Ronda $round/5")
        // The answer is clicked by its label, so the correct value must be one of the clickable
        // options.
        question(pattern).also { click(answer(it).toString()) }
    }

    private fun assertScoreSaved(kidId: Int, gameId: String) =
        compose.waitUntil(10_000) { backend.playsToday(kidId, gameId) == 1 }

    private val multiplication = Regex("¿Cuánto es (\\d+) por (\\d+)\\?")
    private val addition = Regex("(\\d+) \\+ (\\d+) = \\?")
    private val subtraction = Regex("(\\d+)  -  (\\d+)  =  \\?")
    /**
     * The escaped pipes expect the dividend, the divisor and the "= ?" parts to sit in separate
     * text nodes.
     */
    private val division = Regex("(\\d+)\\| : \\|(\\d+)\\| = \\|\\?")

    @Test
    fun multiplicationUsesTheChosenTable() {
        openGame("Tablas de multiplicar")
        waitFor("Tablas del 2")
        // With lucia's stub settings, table 4 is not offered, while table 2 is.
        assertFalse("Tablas del 4" in compose.texts())
        click("Tablas del 3")
        val asked = playFiveRounds(multiplication) { (a, b) -> a * b }
        // All five questions use the chosen table, with the second factor from 1 to 10.
        assertTrue(asked.all { it.first == 3 && it.second in 1..10 })
        waitFor("50 pts")
        assertScoreSaved(1, "math_mult_basic")
        // Playing again offers the kid's tables only.
        click("Jugar de nuevo")
        waitFor("Tablas del 5")
        assertFalse("Tablas del 4" in compose.texts())
    }

    @Test
    fun additionKeepsAddendsWithinTheKidsMaxNumber() {
        openGame("Sumas", mateo)
        click("¡A JUGAR!")
        val asked = playFiveRounds(addition) { (a, b) -> a + b }
        assertTrue(asked.all { it.first in 1..10 && it.second in 1..10 })
        waitFor("Puntuación final: 50 pts")
        assertScoreSaved(2, "math_sum_basic")
    }

    @Test
    fun subtractionNeverGoesNegative() {
        openGame("Restas")
        click("¡A JUGAR!")
        val asked = playFiveRounds(subtraction) { (a, b) -> a - b }
        assertTrue(asked.all { it.first in 1..20 && it.second <= it.first })
        waitFor("Puntaje: 50/50")
        assertScoreSaved(1, "math_sub_basic")
    }

    @Test
    fun subtractionWithAMaxNumberOfZeroStillPlays() {
        runBlocking {
            // The "Token " prefix forms the Authorization value that the settings calls take.
            val auth = "Token " + RetrofitClient.instance.parentLogin(ParentLoginRequest("familia", "magia123")).token
            val configs = RetrofitClient.instance.getParentGameSettings(auth).configs.map { config ->
                if (config.game_id != "math_sub_basic") config
                else config.copy(kids_config = config.kids_config!!.map { it.copy(params = mapOf("max_number" to 0)) })
            }
            RetrofitClient.instance.saveParentGameSettings(auth, GameSettingsRequest(configs))
        }
        openGame("Restas")
        click("¡A JUGAR!")
        // Reaching round one shows that the game still starts when the max number is zero.
        waitFor("Ronda 1/5")
    }

    @Test
    fun divisionSaysWhenTheScoreIsNotSaved() {
        // Three games today reach the daily limit, so the server refuses this game's score.
        runBlocking { repeat(3) { RetrofitClient.instance.saveGameScore(GameScoreRequest("math_div_basic"), "1", "1234") } }
        openGame("Divisiones")
        waitFor("Elige un divisor 🧮")
        click("5")
        playFiveRounds(division) { (dividend, divisor) -> dividend / divisor }
        waitFor("No se pudo guardar la puntuación.")
        assertFalse("Guardado en tu récord. 🏆" in compose.texts())
    }

    @Test
    fun divisionIsExactByTheChosenDivisor() {
        openGame("Divisiones")
        waitFor("Elige un divisor 🧮")
        click("5")
        val asked = playFiveRounds(division) { (dividend, divisor) -> dividend / divisor }
        // Every dividend is an exact multiple of 5, with a quotient from 1 to 10.
        assertTrue(asked.all { it.second == 5 && it.first % 5 == 0 && it.first / 5 in 1..10 })
        waitFor("Tu puntuación: 50 / 50")
        assertScoreSaved(1, "math_div_basic")
    }

    @Test
    fun oneAllowedTableSkipsTheChoiceAndAWrongAnswerScoresNothing() {
        openGame("Tablas de multiplicar", mateo)
        waitFor("Ronda 1/5")
        assertFalse("¿Qué tabla quieres repasar hoy?" in compose.texts())
        // mateo has only table 2 allowed, so the game skips the table choice and goes straight to
        // round one.
        val (table, times) = question(multiplication)
        assertEquals(2, table)
        // Collects the integer labels of clickable nodes, which are the answer options.
        val options = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text?.toIntOrNull() }
        // Picks the first option that is not the product, so any wrong answer is given.
        click(options.first { it != table * times }.toString())
        waitFor("Ronda 2/5")
        // After the wrong answer, the game moves on to round two and the score stays at zero.
        waitFor("⭐ 0 pts")
    }
}
