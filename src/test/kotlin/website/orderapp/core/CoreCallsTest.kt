package website.orderapp.core

import android.content.Intent
import android.net.Uri
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import androidx.activity.ComponentActivity
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer
import website.orderapp.driver.onMainThread
import stubs.core
import stubs.jobs
import stubs.payReceived
import website.orderapp.core.ui.CardPayment
import website.orderapp.core.ui.CardPaymentStatus
import website.orderapp.core.ui.DriverPanel
import website.orderapp.core.ui.Invite
import website.orderapp.core.ui.OrderAction
import website.orderapp.core.ui.OrderIssue
import website.orderapp.core.ui.Party
import website.orderapp.core.ui.ReadIssuesTask
import website.orderapp.core.ui.SubmitIssueTask
import website.orderapp.core.ui.rememberCardPayment
import website.orderapp.core.ui.sendRideAction
import website.orderapp.core.ui.shareRide
import website.orderapp.core.ui.submitRating

/** Jobs 24-27: the core calls another app (here the customer's side) makes, against the server replacement. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h800dp")
class CoreCallsTest {
    private val server = StubServer()
    private val url = "http://127.0.0.1:${server.start()}"
    private val world get() = server.world
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = onMainThread { createAndroidComposeRule<ComponentActivity>(it) }
    private lateinit var api: Api

    /** A customer app's start: OrderApp set up for the CUSTOMER side, signed in. */
    @Before fun signIn() {
        OrderApp::class.java.getDeclaredField("api").apply { isAccessible = true }.set(null, null)
        OrderApp.init(compose.activity, AccountType.CUSTOMER)
        api = OrderApp.api
        api.baseUrl = url
        runBlocking { api.login("customer@orderapp.test", "customer123") }
    }

    @After fun stop() {
        Invite.arrived = null
        server.stop()
    }

    private fun started(): Intent {
        var i: Intent? = null
        compose.waitUntil(10_000) { shadowOf(compose.activity.application).nextStartedActivity?.also { i = it } != null }
        return i!!
    }

    private fun see(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Suppress("DEPRECATION")
    private fun shared(chooser: Intent) = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!

    @Test fun cardPaymentStartsChecksAndCancels() {
        var paid: PaymentView? = null
        lateinit var card: CardPayment
        compose.setContent {
            card = rememberCardPayment { paid = it }
            CardPaymentStatus(card)
        }
        val order = PlaceRequest("ro1001", listOf(LineRequest("m1", 2, listOf("c2"))), null, paymentType = "CARD")
        compose.runOnIdle { card.start("/api/payments/order", order) }
        see("Waiting for your card payment")
        compose.waitUntil(10_000) { !card.busy }
        val ref = card.reference!!
        val page = started()
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://pay.example/checkout?ref=$ref", page.dataString)

        compose.onNodeWithText("I have paid - check").performClick()
        see("We have not received this payment")
        compose.waitUntil(10_000) { !card.busy }
        assertNull(paid)
        synchronized(world) { world.payReceived(ref) }
        compose.onNodeWithText("I have paid - check").performClick()
        compose.waitUntil(10_000) { paid != null }
        assertEquals("PAID", paid!!.status)
        assertTrue(paid!!.orderId!! in world.jobs.orders)
        assertNull(card.reference)

        compose.runOnIdle { card.start("/api/payments/order", order) }
        see("Waiting for your card payment")
        compose.waitUntil(10_000) { !card.busy }
        compose.onNodeWithText("Cancel this payment").performClick()
        compose.runOnIdle { assertNull(card.reference) }
        assertTrue(compose.onAllNodesWithText("Waiting for your card payment").fetchSemanticsNodes().isEmpty())
    }

    /** A server that answers every call with no body: no driver card to show, and a payment that can be tried again. */
    @Test fun emptyAnswersShowNoDriverAndLeaveThePaymentUsable() {
        lateinit var card: CardPayment
        val empty = mutableStateOf(false)
        compose.setContent {
            card = rememberCardPayment { }
            CardPaymentStatus(card)
            if (empty.value) DriverPanel(world.jobs.orders.getValue("o2001"), Party.CUSTOMER)
        }
        val order = PlaceRequest("ro1001", listOf(LineRequest("m1", 2, listOf("c2"))), null, paymentType = "CARD")
        compose.runOnIdle { card.start("/api/payments/order", order) }
        see("Waiting for your card payment")
        compose.waitUntil(10_000) { !card.busy }
        val silent = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        silent.createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
        silent.start()
        try {
            api.baseUrl = "http://127.0.0.1:${silent.address.port}"
            compose.runOnIdle { empty.value = true }
            compose.onNodeWithText("I have paid - check").performClick()
            see("The server gave no payment status.")
            compose.waitUntil(10_000) { !card.busy }
            compose.runOnIdle { card.start("/api/payments/order", order) }
            see("The server gave no payment page.")
            compose.waitUntil(10_000) { !card.busy }
            assertTrue(compose.onAllNodesWithText("Dana Driver").fetchSemanticsNodes().isEmpty())
        } finally {
            silent.stop(0)
        }
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun driverPanelShowsTheDriverAndSharesTheDelivery() {
        val order = world.jobs.orders.getValue("o2001")
        compose.setContent { DriverPanel(order, Party.CUSTOMER) }
        for (t in listOf("Dana Driver", "Your driver · Scooter", "AB-123-C", "from 12 ratings", "25 deliveries", "Friendly × 7")) see(t)
        compose.waitUntil(10_000) {
            runCatching { compose.onNodeWithContentDescription("Map: the driver's position and your address").assertExists() }.isSuccess
        }
        compose.onNodeWithText("Share this delivery").performClick()
        val link = shared(started())
        val token = synchronized(world) { world.core.shares.entries.single { it.value == "o2001" }.key }
        assertEquals("$url/#/track/$token", link)
    }

    @Test fun orderIssueSentAndReadRideRatedSharedCancelled() {
        val order = world.jobs.orders.getValue("o2001")
        val busy = mutableStateOf(false)
        val text = mutableStateOf("  ")
        val problem = mutableStateOf<String?>(null)
        var sent = false
        val submit = SubmitIssueTask(order, { sent = it }, busy, mutableStateOf("MISSING_ITEM"), text, problem)
        runBlocking { submit() }
        assertEquals("Tell us what went wrong.", problem.value)
        assertFalse(sent)
        text.value = " The drinks were missing "
        runBlocking { submit() }
        assertTrue(sent)
        val reading = mutableStateOf<List<OrderIssue>?>(null)
        runBlocking { ReadIssuesTask(api, order, SnackbarHostState(), reading)() }
        assertEquals("The drinks were missing", reading.value!!.single().description)

        var rated = false
        val stars = mutableStateOf(4)
        runBlocking { submitRating(world.jobs.rides.getValue("r9001"), { rated = it }, busy, stars, mutableStateOf(""), problem) }
        assertTrue(rated)
        assertEquals(4, world.jobs.rides.getValue("r9001").ratingStars)

        val ride = world.jobs.rides.getValue("r1001")
        runBlocking { shareRide(ride, compose.activity, SnackbarHostState()) }
        val token = synchronized(world) { world.core.shares.entries.single { it.value == "r1001" }.key }
        assertTrue(shared(started()).endsWith("$url/#/track/$token"))
        runBlocking { sendRideAction(ride, OrderAction("cancel", "Cancel the ride", Icons.Filled.Close), null) }
        assertEquals("CANCELLED", world.jobs.rides.getValue("r1001").status)
    }

    @Test fun inviteLinkCountsForTheRestaurantAppOnly() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://restaurant-invites.example/join/?ref=ab-12"))
        Invite.from(link, AccountType.DRIVER)
        assertNull(api.invitedBy)
        assertNull(Invite.arrived)
        Invite.from(link, AccountType.RESTAURANT)
        assertEquals("AB12", api.invitedBy)
        assertEquals("AB12", Invite.arrived)
        assertNull(link.data)
    }
}
