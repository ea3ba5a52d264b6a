/*
 * Dashboard tests that start with kid "1" already logged in and rely on the stub backend's names
 * and amounts. They check the greeting, the pay line, the weekly points, today's date and the task
 * and game lists. They also check ticking and unticking a task, changing the date through the
 * platform date picker, opening a game and returning, and logging out.
 */
package com.brarora.magic

import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class DashboardTest : AppTest() {
    /**
     * Day and month with two digits each, separated by a slash, which is the form in which the
     * dashboard shows its date label.
     */
    private val dayMonth = DateTimeFormatter.ofPattern("dd/MM")

    @Test
    fun showsGreetingPayTasksAndGames() {
        launch(kid = "1" to "1234")
        waitFor("¡Hola Lucía! 👋")
        // String.format uses the default locale, so the expected decimal separator follows the
        // locale the test runs under.
        waitFor(" / ${String.format("%.2f", 5.0)} €")
        waitFor("🪙 0 puntos esta semana")
        waitFor(LocalDate.now().format(dayMonth))
        listOf("Hacer la cama", "Recoger los juguetes", "Poner la mesa", "Tablas de multiplicar", "Sumas", "Restas", "Divisiones")
            .forEach { scrollTo(it) }
    }

    @Test
    fun tickingATaskMarksItDoneAndRaisesThePointsThenUnticks() {
        launch(kid = "1" to "1234")
        click("Hacer la cama")
        waitFor("🪙 10 puntos esta semana")
        waitFor("${String.format("%.2f", 1.0)} €")
        // Assumes the first toggleable node on screen is the first task's checkbox.
        compose.onAllNodes(isToggleable())[0].assertIsOn()
        click("Hacer la cama")
        waitFor("🪙 0 puntos esta semana")
        compose.onAllNodes(isToggleable())[0].assertIsOff()
    }

    @Test
    fun pickingAnotherDateReloadsThatDate() {
        launch(kid = "1" to "1234")
        click("Hacer la cama")
        waitFor("🪙 10 puntos esta semana")
        val lastWeek = LocalDate.now().minusDays(7)
        click(LocalDate.now().format(dayMonth))
        // ShadowDialog.getLatestDialog returns the most recently shown dialog, which here is the
        // picker opened by the date click.
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The platform date picker counts months from zero, hence the minus one.
        dialog.updateDate(lastWeek.year, lastWeek.monthValue - 1, lastWeek.dayOfMonth)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor(lastWeek.format(dayMonth))
        // The tick was made in the current week, so the date a week earlier shows no points and an
        // unticked first task.
        waitFor("🪙 0 puntos esta semana")
        compose.onAllNodes(isToggleable())[0].assertIsOff()
    }

    @Test
    fun openingAGameAndComingBack() {
        launch(kid = "1" to "1234")
        waitFor("¡Hola Lucía! 👋")
        scrollTo("Restas")
        click("Restas")
        waitFor("Resta Fácil")
        click("← Salir")
        waitFor("Mi Cuadrante")
        scrollTo("Hacer la cama")
    }

    @Test
    fun logOutClearsTheKidAndReturnsToLogin() {
        launch(kid = "1" to "1234")
        waitFor("¡Hola Lucía! 👋")
        compose.onNodeWithContentDescription("Cerrar sesión").performClick()
        waitFor("Probar conexión")
        // Reads the stored login directly, so the check does not depend only on the screen.
        assertFalse(prefs.isLoggedIn)
    }
}
