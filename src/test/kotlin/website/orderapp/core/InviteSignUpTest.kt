/*
 * Launches the restaurant side from a view link that carries a ref code and checks that the code
 * fills the sign-up form, reaches the stub server with the new account, and is then cleared from
 * the app's api. RestaurantSide supplies the account type and branding that OrderAppActivity
 * needs. The test initialises OrderApp, points its api at the started server, registers the
 * activity with Robolectric, and only then launches it. The empty compose rule attaches to
 * whichever activity the scenario starts, and the server is stopped after each test.
 */
package website.orderapp.core

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AffiliateState
import stubs.StubServer
import website.orderapp.driver.onMainThread
import website.orderapp.core.ui.OrderAppActivity

/** The restaurant side, as another app of the service hosts the library. */
class RestaurantSide : OrderAppActivity() {
    /**
     * Matches the AccountType.RESTAURANT that the test passes to OrderApp.init.
     */
    override val accountType = AccountType.RESTAURANT
    override val appName = "Restaurant"
    override val tagline = "Your kitchen"
    override val logo = website.orderapp.driver.R.drawable.logo
    @Composable override fun Home() = Text("Kitchen")
}

/** Job 27: an invite link's code goes with the restaurant's sign-up and is spent by it. */
@RunWith(AndroidJUnit4::class)
class InviteSignUpTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server; it is started
     * inside the test and stopped in stop().
     */
    private val server = StubServer()
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = onMainThread { createEmptyComposeRule(it) }

    @After fun stop() {
        server.stop()
    }

    /**
     * Matches only the editable node with that label, and scrolls to it before replacing its text,
     * because lower fields may lie off screen.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextReplacement(text)

    @Test fun joinLinkCodeGoesWithTheSignUp() {
        val app = RuntimeEnvironment.getApplication()
        OrderApp.init(app, AccountType.RESTAURANT)
        // server.start() returns the free port it bound, so the api talks to this test's server.
        OrderApp.api.baseUrl = "http://127.0.0.1:${server.start()}"
        // Registers the activity with Robolectric's package manager so that ActivityScenario can
        // resolve the explicit intent.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, RestaurantSide::class.java))
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://restaurant-invites.example/join?ref=zq58w"))
        // setClass makes the intent explicit while keeping its ACTION_VIEW action and the link as
        // its data.
        ActivityScenario.launch<RestaurantSide>(link.setClass(app, RestaurantSide::class.java))

        // The link's lowercase ref shows in uppercase, so waiting for that text shows that the
        // link was read.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("ZQ58W").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Affiliate code") and hasSetTextAction()).assert(hasText("ZQ58W"))
        type("Full name", "Rita Restaurant")
        type("Email", "rita@orderapp.test")
        type("Password", "kitchen123")
        compose.onNodeWithText("Create the account").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("We sent a code to rita@orderapp.test", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The server stored the code as the inviter on the newly created account.
        assertEquals("ZQ58W", server.world.account("rita@orderapp.test")!!.part { AffiliateState() }.invitedBy)
        // Once the sign-up has used the code, the api no longer holds it.
        assertNull(OrderApp.api.invitedBy)
    }
}
