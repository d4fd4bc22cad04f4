/*
 * Drives the Profile tab through the real composition against the stub server and reads the saved
 * driver details back from that server's state. The saves go through the address search, whose
 * seeded places decide which suggestions appear and which typed addresses are refused. The invite
 * card is checked for two accounts: one that has an affiliate code and shares it, and one that is
 * offered the chance to become an affiliate. The helpers wait for nodes or intents to appear, with
 * a limit of ten seconds, before acting on them.
 */
package website.orderapp.driver

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.DriverState

/** Jobs 17 and 18: the Profile tab's details with the address search, and the invite card. */
@Config(qualifiers = "w400dp-h800dp")
class ProfileTest : AppTest() {
    /**
     * A getter, so each use looks up account d1's DriverState again and the assertions see what
     * the saves wrote, not a copy taken before them.
     */
    private val dana get() = world.byId("d1")!!.part { DriverState() }

    /**
     * Matching the text together with a click action picks the navigation item and skips other
     * nodes that carry the same word. It waits for that item to exist, because the tab bar may not
     * be composed yet right after sign-in.
     */
    private fun tab(name: String) = (hasText(name) and hasClickAction()).let { nav ->
        compose.waitUntil(10_000) { compose.onAllNodes(nav).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(nav).performClick()
    }

    /**
     * onNodeWithText needs exactly one match. Scrolling first brings buttons that sit below the
     * form into view before the click.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** The next started activity with [action], passing over others (the notification permission ask). */
    private fun started(action: String): Intent {
        // nextStartedActivity removes each intent as it reads it, so any intent with another
        // action is consumed and dropped, and the loop keeps polling until the wanted one shows
        // up.
        var i: Intent? = null
        compose.waitUntil(10_000) { shadowOf(compose.activity.application).nextStartedActivity?.takeIf { it.action == action }?.also { i = it } != null }
        return i!!
    }

    @Test fun savesDetailsWithPickedAddress() {
        signIn()
        tab("Profile")
        // These are the details the driver starts with, before any edit.
        see("+31 20 555 0101"); see("AB-123-C"); see("Dam 5, Amsterdam")
        type("Phone", "+31 6 1234 5678")
        type("Registration number", "XY-99-Z")
        // "keizers" is the start of a word in only one seeded address, a6 Keizersgracht 500, so
        // the search offers just that one suggestion.
        type("Address you work from", "keizers")
        tap("Save")
        // Saving while the typed address is still an unpicked search term is held back with this
        // message.
        see("Still looking up your address")
        // This moves the composition clock on five seconds so the pending lookup can answer and
        // its suggestion can be shown.
        compose.mainClock.advanceTimeBy(5_000)
        see("Keizersgracht 500")
        tap("Keizersgracht 500")
        // Picking the suggestion fills in the street line and the city of seeded place a6.
        see("Keizersgracht 500, Amsterdam")
        tap("Save")
        see("Driver details saved")
        // The button waits for the snackbar to go, then takes a new save.
        compose.mainClock.advanceTimeBy(5_000)
        compose.onNode(hasText("Save") and hasClickAction()).assertIsEnabled()
        assertEquals("+31 6 1234 5678", dana.phone)
        assertEquals("XY-99-Z", dana.registration)
        // The postal code 1017 EJ is never typed. It comes from the seeded place that was picked.
        assertEquals(listOf("Keizersgracht 500", "Amsterdam", "1017 EJ"), listOf(dana.addressLine1, dana.city, dana.postalCode))
        tab("Deliveries")
        // Leaving the tab and coming back must show the saved values, not the starting ones.
        tab("Profile")
        see("+31 6 1234 5678"); see("XY-99-Z"); see("Keizersgracht 500, Amsterdam")
    }

    @Test fun unknownAddressOrBadRegistrationSavesNothing() {
        signIn()
        tab("Profile")
        see("AB-123-C")
        tap("Enter the address by hand")
        type("Street and number", "Nowhere 1")
        tap("Save")
        // "Nowhere 1" matches no seeded address, so the save-time recheck answers 422
        // unknown_address, and its message starts with this text.
        see("We can't find \"Nowhere 1\"")
        type("Street and number", "Damrak 44")
        // Damrak 44 is a seeded address, so this time only the registration "??" can be the cause
        // of the refusal.
        type("Registration number", "??")
        type("Phone", "+31 6 1234 5678")
        tap("Save")
        see("Enter the registration as on the plate")
        // Neither save changed anything: the address line, the phone and the registration still
        // hold the values the driver started with.
        assertEquals(listOf("Dam 5", "+31 20 555 0101", "AB-123-C"), listOf(dana.addressLine1, dana.phone, dana.registration))
    }

    @Test fun inviteCardSharesCodeOrOffersAffiliate() {
        signIn()
        tab("Profile")
        see("Your affiliate code DANA7")
        tap("Share the Restaurant app")
        val chooser = started(Intent.ACTION_CHOOSER)
        // The chooser carries the actual share as the intent in its EXTRA_INTENT extra.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("my code DANA7 is filled in for you"))

        tap("Sign out")
        see("Create an account")
        // This second account is expected to have no affiliate code of its own, so its card offers
        // to make it an affiliate.
        signIn("newbie@orderapp.test", "newbie123")
        tab("Profile")
        see("Become an affiliate")
        tap("Become an affiliate")
        val page = started(Intent.ACTION_VIEW)
        // The site's profile page (through the handoff, HomeTest's job 23, when that answers).
        assertTrue(page.dataString!!, page.dataString!!.startsWith(url) && "profile" in page.dataString!!)
    }
}
