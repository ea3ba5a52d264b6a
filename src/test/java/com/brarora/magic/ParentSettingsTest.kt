/*
 * Logs in as a parent, opens the games settings and reads the screen back as a flat list of texts
 * plus the ticked state of each checkbox. One test compares the lists with the starting data. The
 * other changes a value and a checkbox, saves, goes back to login and reopens the settings to see
 * the change kept.
 */
package com.brarora.magic

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test

class ParentSettingsTest : AppTest() {
    /**
     * Waiting for the first card's title as well as the screen title means the game list is
     * composed before a test reads it.
     */
    private fun openSettings() {
        loginAsParent("magia123")
        waitFor("Ajustes de Juegos")
        waitFor("Tablas de multiplicar")
    }

    /** The texts from [title] on, [count] of them. */
    private fun card(title: String, count: Int) = compose.texts().let { it.subList(it.indexOf(title), it.indexOf(title) + count) }

    /** Which of the checkboxes composed so far are ticked, in screen order. */
    private fun ticked() = compose.onAllNodes(isToggleable()).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.ToggleableState] == ToggleableState.On }

    /**
     * (1..9).map { it in tables } turns this into nine booleans, true at 2, 3 and 5, in the
     * checkbox order 1 to 9.
     */
    private val tables = listOf(2, 3, 5)

    @Test
    fun listsEveryGameWithItsPointsLimitAndEachKidsOptions() {
        launch()
        openSettings()
        assertEquals(listOf("Tablas de multiplicar", "5", "Puntos x Racha", "3", "Límite Diario"), card("Tablas de multiplicar", 5))
        // Lucía's tables 2, 3 and 5, then Mateo's table 2.
        assertEquals((1..9).map { it in tables } + (1..9).map { it == 2 }, ticked().take(18))
        assertEquals(listOf("Número máximo de sumas", "👧 Lucía", "20", "Máx", "👧 Mateo", "10"), card("Número máximo de sumas", 6))
        // Lower cards are composed only once scrolled to, so the takeLast(18) below then reaches
        // the divisor checkboxes.
        scrollTo("Divisores permitidos por niño")
        assertEquals(listOf("Número máximo de restas", "👧 Lucía", "20"), card("Número máximo de restas", 3))
        assertEquals(listOf("Divisiones", "6", "Puntos x Racha", "3"), card("Divisiones", 4))
        // Lucía's divisors 2 and 5, then Mateo's 2: the last 18 checkboxes.
        assertEquals((1..9).map { it == 2 || it == 5 } + (1..9).map { it == 2 }, ticked().takeLast(18))
    }

    @Test
    fun savedSettingsAreShownOnTheNextLoadAndBackReturnsToLogin() {
        launch()
        openSettings()
        // Field 0 is the Tablas de multiplicar points value, later expected as 8; toggle index 8
        // is the ninth box, table 9 of the first kid.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("8")
        compose.onAllNodes(isToggleable())[8].performClick()
        // The success row hides itself 3 s later: hold the clock so that it can be seen.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithContentDescription("Guardar cambios").performClick()
        // With autoAdvance off, each poll moves the clock one frame by hand; the wait gives up
        // after 10 000 ms.
        compose.waitUntil(10_000) {
            compose.mainClock.advanceTimeByFrame()
            "¡Configuración guardada con éxito!" in compose.texts()
        }
        compose.mainClock.autoAdvance = true
        compose.onNodeWithContentDescription("Atrás").performClick()
        waitFor("Probar conexión")

        // Reopening loads the settings again, so seeing the 8 and table 9 ticked shows the save
        // was kept.
        openSettings()
        assertEquals(listOf("Tablas de multiplicar", "8"), card("Tablas de multiplicar", 2))
        assertEquals((1..9).map { it in tables || it == 9 }, ticked().take(9))
    }
}
