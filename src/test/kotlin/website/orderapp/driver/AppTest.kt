package website.orderapp.driver

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.IdlingResource
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlin.coroutines.CoroutineContext
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import stubs.StubServer
import website.orderapp.core.OrderApp

/**
 * A Compose rule made by [make] whose composition coroutines go on on the main thread
 * ([MainThreadDispatcher]); each wait for the app to settle runs those that came back from elsewhere.
 */
fun <R : ComposeTestRule> onMainThread(make: (CoroutineContext) -> R): R {
    val effects = MainThreadDispatcher()
    return make(effects).apply {
        registerIdlingResource(object : IdlingResource {
            override val isIdleNow get() = true.also { effects.scheduler.runCurrent() }
        })
    }
}

/**
 * Each test gets a fresh server replacement on a free port and a fresh app process state, then
 * starts MainActivity as a user does; [signIn] types the server's address into the sign-in screen.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    val server = StubServer()
    val url = "http://127.0.0.1:${server.start()}"
    val world get() = server.world

    private val fresh = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // OrderApp keeps one Api per process; a new test is a new start of the app.
                OrderApp::class.java.getDeclaredField("api").apply { isAccessible = true }.set(null, null)
                // FileProvider keeps each authority's roots per process; each test has its own cache folder.
                (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
                try { base.evaluate() } finally { server.stop() }
            }
        }
    }
    @OptIn(ExperimentalTestApi::class)
    val compose = onMainThread { createAndroidComposeRule<MainActivity>(it) }
    @get:Rule val rules: RuleChain = RuleChain.outerRule(fresh).around(compose)

    fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasText(label) and hasSetTextAction())
    fun type(label: String, text: String) = field(label).performTextReplacement(text)
    fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Waits until [text] shows (a substring match). */
    fun see(text: String, millis: Long = 10_000) = compose.waitUntil(millis) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun signIn(email: String = "driver@orderapp.test", password: String = "driver123") {
        type("Server", url)
        type("Email", email)
        type("Password", password)
        click("Sign in")
    }
}
