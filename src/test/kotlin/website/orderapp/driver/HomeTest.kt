package website.orderapp.driver

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Handoffs
import stubs.Inbox
import stubs.inbox
import website.orderapp.core.ui.dial

/** Issue 4: the Home frame, its bell and signing out; deleting the account, links and the dialler. */
// Legacy graphics at 320dp: at 400dp the delete dialog's text field keeps Robolectric's Compose from going idle.
@Config(qualifiers = "w320dp-h800dp")
class HomeTest : AppTest() {
    private val driver get() = world.byId("d1")!!

    private fun seeNode(m: SemanticsMatcher) = compose.waitUntil(10_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    private fun bell() = compose.onNodeWithContentDescription("Notifications").performClick()
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** The activity the app last started for [action] (links and the dialler). */
    private fun started(action: String): Intent {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        compose.waitUntil(10_000) { compose.waitForIdle(); app.peekNextStartedActivity()?.action == action }
        return app.nextStartedActivity
    }

    @Test fun homeAndBell() {
        signIn()
        seeNode(hasText("Deliveries") and isSelected())
        see("Shop")
        seeNode(hasContentDescription("Notifications") and hasText("3"))
        click("Profile")
        bell()
        see("Pizza Nord: on its way")
        // Opening one marks it read and shows the deliveries tab.
        click("An order is waiting")
        seeNode(hasText("Deliveries") and isSelected())
        seeNode(hasContentDescription("Notifications") and hasText("2"))
        assertTrue(driver.part { Inbox() }.items.first { it.orderId == "o1001" }.read)
        bell()
        see("A ride is waiting")
        compose.onAllNodesWithContentDescription("Delete")[0].performClick()
        compose.waitUntil(10_000) { driver.inbox().items.size == 2 }
        click("Mark all read")
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Notifications") and hasText("2")).fetchSemanticsNodes().isEmpty() }
        assertEquals(0, driver.inbox().unread)
        click("Delete all")
        see("Nothing here yet.")
        assertTrue(driver.inbox().items.isEmpty())
        click("Close")

        // Sign out: back to the sign-in screen; the server forgets the session.
        click("Profile")
        tap("Sign out")
        see("Create an account")
        assertTrue("d1" !in world.refresh.values)
    }

    @Test fun deleteTheAccountAndOpenLinks() {
        signIn()
        see("Profile")
        click("Profile")
        tap("Delete my account")
        // A public page of the site opens as it is.
        click("How we treat your information")
        assertEquals(Uri.parse("$url/#/privacy"), started(Intent.ACTION_VIEW).data)
        click("Delete account")
        see("Enter your password to delete your account.")
        type("Password", "wrong")
        click("Delete account")
        click("Yes, delete my account")
        see("That password is not right.")
        type("Password", "driver123")
        click("Delete account")
        click("Yes, delete my account")
        see("Your wallet still holds R 200.00.")
        // A signed-in page of the site opens through a one-time handoff code.
        click("Cash it out first")
        val link = started(Intent.ACTION_VIEW)
        val code = link.data!!.toString().substringAfter("#/handoff?code=").substringBefore('&')
        assertEquals("$url/#/handoff?code=$code&next=%23%2Fwallet&side=DRIVER", link.data.toString())
        assertEquals("d1", world.part { Handoffs() }.codes[code])
        compose.runOnUiThread { dial(compose.activity, "+31 (0)6-1234 5678") }
        assertEquals("tel:+310612345678", started(Intent.ACTION_DIAL).data.toString())

        tap("Delete my account")
        type("Password", "driver123")
        click("Delete account")
        click("Yes, delete my account")
        click("Give up the balance and delete")
        see("Your account has been deleted")
        see("Create an account")
        assertNull(world.account("driver@orderapp.test"))
    }
}
