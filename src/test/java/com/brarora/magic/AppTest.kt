/*
 * Base class for end-to-end UI tests. Before every test it resets the shared backend and clears
 * stored preferences. Each test then launches MainActivity through ActivityScenario and drives the
 * Compose UI by visible text. The helpers wait up to ten seconds for a text or a scrollable
 * container before acting. The extension functions at the end read every text on screen from the
 * unmerged semantics tree, so a failed wait can report what the screen actually showed.
 */
package com.brarora.magic

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brarora.magic.data.PreferencesManager
import com.brarora.magic.stub.StubBackend
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith

/** Runs the app from MainActivity, as a user starts it, against the stub backend. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    /**
     * An empty compose rule starts no activity of its own. launch starts MainActivity, and the
     * rule then finds the compose hierarchy that activity sets up.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Every test class shares one backend instance, and startClean resets it, so tests do not see
     * each other's data.
     */
    protected val backend get() = sharedBackend
    /**
     * The getter builds a new PreferencesManager on each access, always on the application
     * context.
     */
    protected val prefs get() = PreferencesManager(ApplicationProvider.getApplicationContext())

    @Before
    fun startClean() {
        // Runs before each test. Both steps happen before the activity starts, so the app opens on
        // a fresh state.
        backend.reset()
        prefs.clear()
    }

    /** Starts the app, with a stored kid when [kid] (id to PIN) is given. */
    protected fun launch(kid: Pair<String, String>? = null): ActivityScenario<MainActivity> {
        // Credentials must be stored before the activity is launched, so the app starts with the
        // kid already logged in.
        kid?.let { prefs.saveCredentials(it.first, it.second) }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    protected fun waitFor(text: String, substring: Boolean = false) = compose.waitFor(text, substring)

    protected fun click(text: String) {
        waitFor(text)
        // Requiring a click action skips non-clickable nodes that carry the same text. onNode
        // fails if more than one node still matches.
        compose.onNode(hasText(text) and hasClickAction()).performClick()
    }

    protected fun scrollTo(text: String) {
        // Waits until some scrollable node exists, because the list may appear only after data
        // loads. Scrolling uses the first matching node.
        compose.waitUntil(10_000) { compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
    }

    protected fun loginAsKid(username: String = "familia", pin: String = "1234") {
        launch()
        compose.onNodeWithText("Usuario de los padres").performTextInput(username)
        compose.onNodeWithText("PIN").performTextInput(pin)
        click("Entrar")
    }

    /** Goes from the login screen to the parent login and signs in. */
    protected fun loginAsParent(password: String) {
        click("Acceso para padres")
        waitFor("Contraseña")
        // Both the kid screen and the parent screen are assumed to use the stub user "familia".
        compose.onNodeWithText("Usuario").performTextInput("familia")
        compose.onNodeWithText("Contraseña").performTextInput(password)
        click("Entrar")
    }

    companion object {
        // One backend for the whole run: RetrofitClient reads its address once.
        val sharedBackend: StubBackend by lazy {
            // The lazy block runs once per run, and the URL property is set before RetrofitClient
            // is first used, so the client reads the stub's address.
            StubBackend().start().also { System.setProperty("magic.api.url", it.url) }
        }
    }
}

fun ComposeTestRule.waitFor(text: String, substring: Boolean = false) = try {
    // Matches a whole text unless substring is true. For example, waitFor("?", true) matches "7 +
    // 3 = ?".
    waitUntil(10_000) { texts().any { if (substring) text in it else it == text } }
} catch (e: ComposeTimeoutException) {
    // Turns the timeout into an assertion failure that lists the current texts, which makes a
    // failing test easier to read.
    throw AssertionError("'$text' not shown; the screen shows ${texts()}")
}

/** Every text on screen, in the order of the semantics tree. */
fun ComposeTestRule.texts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        // A node can carry several Text entries, and EditableText adds a text field's current
        // content.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
        node.children.forEach(::walk)
    }
    // The unmerged tree keeps a button's label as its own node, so texts are listed one by one
    // instead of being merged into their parent.
    onRoot(useUnmergedTree = true).fetchSemanticsNode().let(::walk)
    return out
}
