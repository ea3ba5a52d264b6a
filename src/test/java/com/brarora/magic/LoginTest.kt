package com.brarora.magic

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test

class LoginTest : AppTest() {
    @Test
    fun kidLoginOpensDashboardAndStoresKid() {
        loginAsKid()
        waitFor("¡Hola Lucía! 👋")
        assertEquals("1", prefs.kidId)
        assertEquals("1234", prefs.kidPin)
    }
}
