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
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.DriverState
import stubs.Standing
import website.orderapp.core.DriverHold
import website.orderapp.core.Page
import website.orderapp.core.ui.History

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

    /** Scrolls the board straight to the item keyed [key] (no search past it), waiting for it to come. */
    private fun scrollToKey(key: String) = compose.waitUntil(10_000) {
        runCatching { compose.onNode(hasScrollAction()).performScrollToKey(key) }.isSuccess
    }

    @Test fun boardStatsPraiseBusyPlacesAndHistory() {
        signIn()
        for (t in listOf("Foods: my deliveries", "Pizza Nord", "deliveries completed", "83%")) see(t)
        for (t in listOf("Courier: my parcels", "Foods: waiting for a driver", "Pasta Piccola", "Courier: waiting for a driver",
            "Rides: waiting for a driver")) scrollTo(t)
        scrollToKey("hot")
        see("Where it is busy")
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasContentDescription("Map of where jobs have been starting near you")).fetchSemanticsNodes().isNotEmpty()
        }
        scrollToKey("praise")
        for (t in listOf("Friendly × 7", "10 deliveries", "25 of 100")) see(t)
        // The first page holds 20; reaching its foot reads the next one. That read fails while the
        // server is away, which leaves Load more to try again.
        scrollToKey("history-title")
        server.stop()
        scrollToKey("history-foot")
        see("20 of 25 shown")
        see("Load more")
        server.start(url.substringAfterLast(':').toInt())
        click("Load more")
        scrollTo("All 25 shown")
        scrollTo("Pasta Piccola #o9025")
        // The order 12 km out is beyond the ready driver's 5 km.
        gone("Harbour Fish")
    }

    /** The footer's read and a tap on Load more in one frame, before either has run, read the next page once. */
    @Test fun historyReadsEachPageOnce() {
        val scope = TestScope()
        val asked = mutableListOf<Int>()
        val history = History(scope) { offset -> asked += offset; Page(List(minOf(20, 45 - offset)) { offset + it }, 45, 20, offset) }
        history.reset()
        scope.advanceUntilIdle()
        history.loadMore()
        history.loadMore()
        scope.advanceUntilIdle()
        assertEquals(listOf(0, 20), asked)
        assertEquals((0 until 40).toList(), history.items.toList())
    }

    /** Goes on duty through the safety check: Continue stays off until every line is ticked. */
    private fun goOnDuty() {
        click("Go on duty")
        see("Safety check")
        val lines = compose.onAllNodes(hasAnyAncestor(isDialog()) and hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role))
        // A bicycle's three checks, then the three for every vehicle.
        assertEquals(6, lines.fetchSemanticsNodes().size)
        for (i in 0 until 6) {
            compose.onNodeWithText("Continue").assertIsNotEnabled()
            lines[i].performClick()
        }
        compose.onNodeWithText("Continue").assertIsEnabled().performClick()
    }

    private fun at(lat: Double, lng: Double) = shadowOf(compose.activity.getSystemService(LocationManager::class.java))
        .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() })

    @Test fun dutyReachPositionAndARefusal() {
        shadowOf(compose.activity.application).grantPermissions(ACCESS_FINE_LOCATION)
        at(52.3711, 4.8999)
        signIn("expiring@orderapp.test", "driver123")
        see("Insurance runs out in 12 days")
        see("Off duty")
        val eve = world.account("expiring@orderapp.test")!!
        val d = eve.part { DriverState() }
        // Off duty with nothing to carry: no position is sent.
        compose.waitForIdle()
        assertEquals(52.3690, d.latitude)

        goOnDuty()
        see("On duty")
        // Working: the position goes at once, then every REPORT_EVERY_MS.
        compose.waitUntil(10_000) { synchronized(world) { d.available && d.latitude == 52.3711 && d.longitude == 4.8999 } }
        at(52.3720, 4.8950)
        compose.waitForIdle()
        assertEquals(52.3711, d.latitude)
        compose.mainClock.advanceTimeBy(REPORT_EVERY_MS)
        compose.waitUntil(10_000) { synchronized(world) { d.latitude == 52.3720 } }

        // The whole area first; then 5 km leaves the far order out, and "show everything" brings it back.
        scrollTo("Harbour Fish")
        scrollTo("Offer me jobs within")
        click("5 km")
        compose.waitUntil(10_000) { synchronized(world) { d.pickupKm == 5.0 } }
        gone("Harbour Fish")
        scrollTo("Show everything within 15 km for now")
        click("Show everything within 15 km for now")
        scrollTo("Harbour Fish")

        scrollTo("Go off")
        click("Go off")
        see("Off duty")
        assertTrue(!d.available)

        // Paused meanwhile: the server refuses and the driver is told.
        synchronized(world) { eve.part { Standing() }.hold = DriverHold("A customer report is being looked into.", "2025-01-10T12:00:00Z") }
        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        goOnDuty()
        see("Your deliveries are paused until OrderApp has finished its review.")
        assertTrue(!d.available)
    }

    @Test fun requiredActionsKeepADriverOffDuty() {
        signIn("needs@orderapp.test", "driver123")
        see("Required actions (3)")
        for (t in listOf("Add your phone number", "Choose your vehicle", "Upload your documents", "the 3 actions above")) scrollTo(t)
        none("Go on duty")
        scrollTo("Add my phone number")
        click("Add my phone number")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Profile") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aPausedDriverSeesThePause() {
        signIn("paused@orderapp.test", "driver123")
        see("Your deliveries are paused")
        see("A customer report is being looked into.")
        see("Contact support")
        scrollTo("the action above is resolved")
        none("Go on duty")
        gone("Offer me jobs within")
    }
}
