package website.orderapp.driver

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.DriverState

/** The Deliveries tab (jobs 6-8, 12-15): the board, duty, pickup reach, required actions, stats, history, position. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class DeliveriesTest : AppTest() {
    private fun shows(m: SemanticsMatcher) = runCatching { compose.onNode(hasScrollAction()).performScrollToNode(m) }.isSuccess

    /** Scrolls the board until [text] is composed (a substring match), waiting for it to come. */
    private fun scrollTo(text: String) = compose.waitUntil(10_000) { shows(hasText(text, substring = true)) }

    /** Waits until the whole board, scrolled through, no longer holds [text]. */
    private fun gone(text: String) = compose.waitUntil(10_000) { !shows(hasText(text, substring = true)) }

    private fun none(text: String) = assertTrue(text, compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty())

    @Test fun boardStatsPraiseBusyPlacesAndHistory() {
        signIn()
        see("Foods: my deliveries")
        see("Pizza Nord")
        see("deliveries completed")
        see("83%")
        for (t in listOf("Courier: my parcels", "Foods: waiting for a driver", "Pasta Piccola", "Courier: waiting for a driver",
            "Rides: waiting for a driver", "Where it is busy", "Friendly × 7", "10 deliveries", "25 of 100")) scrollTo(t)
        compose.onNodeWithContentDescription("Map of where jobs have been starting near you").assertExists()
        // The order 12 km out is beyond the ready driver's 5 km.
        gone("Harbour Fish")
        scrollTo("Completed")
        scrollTo("20 of 25 shown")
        compose.onNodeWithText("Load more").performClick()
        scrollTo("All 25 shown")
    }

    @Test fun dutyThroughTheChecklistReachAndPosition() {
        shadowOf(compose.activity.application).grantPermissions(ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.3711; longitude = 4.8999; time = System.currentTimeMillis() }
        shadowOf(compose.activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        signIn("expiring@orderapp.test", "driver123")
        see("Insurance runs out in 12 days")
        see("Off duty")
        val eve = world.account("expiring@orderapp.test")!!.part { DriverState() }
        // Off duty with nothing to carry: no position is sent.
        compose.waitForIdle()
        assertEquals(52.3690, eve.latitude)

        click("Go on duty")
        see("Safety check")
        val lines = compose.onAllNodes(hasAnyAncestor(isDialog()) and hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role))
        val n = lines.fetchSemanticsNodes().size
        for (i in 0 until n) {
            compose.onNodeWithText("Continue").assertIsNotEnabled()
            lines[i].performClick()
        }
        compose.onNodeWithText("Continue").assertIsEnabled().performClick()
        see("On duty")
        compose.waitUntil(10_000) { synchronized(world) { eve.available && eve.latitude == 52.3711 && eve.longitude == 4.8999 } }

        // The whole area first; then 5 km leaves the far order out, and "show everything" brings it back.
        scrollTo("Harbour Fish")
        scrollTo("Offer me jobs within")
        click("5 km")
        compose.waitUntil(10_000) { synchronized(world) { eve.pickupKm == 5.0 } }
        gone("Harbour Fish")
        scrollTo("Show everything within 15 km for now")
        click("Show everything within 15 km for now")
        scrollTo("Harbour Fish")

        scrollTo("Go off")
        click("Go off")
        see("Off duty")
        assertTrue(!eve.available)
    }

    @Test fun requiredActionsKeepADriverOffDuty() {
        signIn("needs@orderapp.test", "driver123")
        see("Required actions (3)")
        for (t in listOf("Add your phone number", "Choose your vehicle", "Upload your documents", "the 3 actions above")) see(t)
        none("Go on duty")
        click("Add my phone number")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Profile") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aPausedDriverSeesThePause() {
        signIn("paused@orderapp.test", "driver123")
        see("Your deliveries are paused")
        see("A customer report is being looked into.")
        see("Contact support")
        none("Go on duty")
        gone("Offer me jobs within")
    }
}
