/*
 * Starts StubBackend before the launch, so its address is already in magic.api.url when
 * MainActivity comes up, then stops it after printing.
 */
package com.brarora.magic

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.brarora.magic.stub.StubBackend
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start (not a test): runs the stub backend on 127.0.0.1, launches MainActivity under
 * Robolectric pointed at it and prints the texts of the first screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // With the default port 0, the system picks a free port, which backend.url then reports.
        val backend = StubBackend().start()
        System.setProperty("magic.api.url", backend.url)
        println("Stub backend: ${backend.url}")
        ActivityScenario.launch(MainActivity::class.java)
        // Waits until the first screen is composed before its texts are read.
        compose.waitForIdle()
        println("MainActivity shows:")
        compose.texts().filter { it.isNotBlank() }.forEach { println("  $it") }
        backend.stop()
    }
}
