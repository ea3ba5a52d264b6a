/*
 * Drives the login screen through AppTest's helpers and checks two things: the Spanish texts that
 * appear, and what ends up in prefs. Kid and parent logins share the same fields and the Entrar
 * button.
 */
package com.brarora.magic

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class LoginTest : AppTest() {
    @Test
    fun kidLoginOpensDashboardAndStoresKid() {
        loginAsKid()
        waitFor("¡Hola Lucía! 👋")
        assertEquals("1", prefs.kidId)
        assertEquals("1234", prefs.kidPin)
    }

    @Test
    fun blankFieldOrWrongPinShowsTheMessageAndStoresNothing() {
        launch()
        compose.onNodeWithText("Usuario de los padres").performTextInput("familia")
        // Only the username is filled so far, so this Entrar must stop at the fill-both-fields
        // message.
        click("Entrar")
        waitFor("Por favor rellena ambos campos")
        // The username typed above is still in its field, so this Entrar sends both values and the
        // rejected part is the wrong PIN 9999.
        compose.onNodeWithText("PIN").performTextInput("9999")
        click("Entrar")
        waitFor("Error: Usuario o PIN incorrectos")
        assertFalse(prefs.isLoggedIn)
    }

    @Test
    fun typedNameAndMessageSurviveRecreation() {
        val activity = launch()
        compose.onNodeWithText("Usuario de los padres").performTextInput("familia")
        click("Entrar")
        waitFor("Por favor rellena ambos campos")
        // After recreation, both the message and the typed username must still be on screen.
        activity.recreate()
        waitFor("Por favor rellena ambos campos")
        waitFor("familia")
    }

    @Test
    fun connectionTestShowsTheServerMessage() {
        launch()
        click("Probar conexión")
        waitFor("Conectado: Servidor de pruebas en marcha")
    }

    @Test
    fun parentLoginOpensSettingsOnlyWithTheRightPassword() {
        launch()
        loginAsParent("otra")
        waitFor("Error: Usuario o contraseña incorrectos")
        // performTextInput inserts rather than replaces, so without clearing first the field would
        // hold otramagia123.
        compose.onNodeWithText("Contraseña").performTextClearance()
        compose.onNodeWithText("Contraseña").performTextInput("magia123")
        click("Entrar")
        waitFor("Ajustes de Juegos")
    }

    @Test
    fun storedKidStartsOnTheDashboard() {
        launch(kid = "2" to "5678")
        waitFor("¡Hola Mateo! 👋")
    }
}
