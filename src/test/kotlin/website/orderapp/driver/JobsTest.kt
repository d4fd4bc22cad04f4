package website.orderapp.driver

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.DriverState
import stubs.jobs
import website.orderapp.core.OrderStatus

/**
 * Jobs 9 and 10: take a waiting job and carry it through its actions; the safe-drop photo.
 * A 320 dp wide screen: wider, Robolectric measures a dialog holding a text field at two widths
 * over and over and never gets idle.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h800dp")
class JobsTest : AppTest() {
    @Before fun onDuty() {
        world.account("driver@orderapp.test")!!.part { DriverState() }.available = true
    }

    /** Whether the board holds a row matching [m], scrolling it into view. */
    private fun shown(m: SemanticsMatcher) = runCatching { compose.onNode(hasScrollAction()).performScrollToNode(m) }.isSuccess
    private fun shows(text: String) = compose.waitUntil(10_000) { shown(hasText(text, substring = true)) }
    private fun gone(text: String) = compose.waitUntil(10_000) { !shown(hasText(text, substring = true)) }

    /** Taps [action] on the card numbered [number]. */
    private fun on(number: String, action: String) {
        val button = hasText(action) and hasParent(hasAnyChild(hasText(number, substring = true)))
        compose.waitUntil(10_000) { shown(button) }
        compose.onNode(button).performClick()
    }

    private fun answer(label: String, text: String) {
        type(label, text)
        click("Confirm")
    }

    @Test fun orderTakenCollectedAndDelivered() {
        signIn()
        on("#o1001", "Take this delivery")
        // A wrong code shows the server's words and the order stays where it was.
        on("#o1001", "Collected")
        answer("4-digit code", "0000")
        see("That pickup code is not right. Ask for it again.")
        assertEquals(OrderStatus.READY, world.jobs.orders["o1001"]!!.status)
        on("#o1001", "Collected")
        answer("4-digit code", "4821")
        shows("#o1001 · Picked up")

        on("#o1001", "I can't reach the customer")
        answer("Note", "Rang twice, no answer")
        shows("OrderApp support is deciding")
        assertEquals("Rang twice, no answer", world.jobs.orders["o1001"]!!.safeDrop?.requestNote)

        on("#o1001", "Delivered")
        answer("4-digit code", "1734")
        gone("#o1001 ·")
        shows("Pasta Piccola #o1001")
        assertEquals(OrderStatus.DELIVERED, world.jobs.orders["o1001"]!!.status)
    }

    @Test fun parcelAndRide() {
        signIn()
        on("#p1001", "Take this parcel")
        on("#p1001", "Collected")
        answer("4-digit code", "5930")
        on("#p1001", "Delivered")
        answer("4-digit code", "2468")
        gone("Parcel #p1001")
        assertEquals("DELIVERED", world.jobs.parcels["p1001"]!!.status)

        // Handed back, the ride waits for a driver again.
        on("#r1001", "Take this ride")
        on("#r1001", "Hand back")
        click("Confirm")
        shows("Ride #r1001 · Requested")
        on("#r1001", "Take this ride")
        on("#r1001", "Rider on board")
        answer("4-digit code", "7315")
        on("#r1001", "Ride completed")
        click("Confirm")
        gone("Ride #r1001")
        assertEquals("COMPLETED", world.jobs.rides["r1001"]!!.status)
    }

    @Test fun safeDropPhotoThenLeftInASafePlace() {
        signIn()
        on("#o2001", "Photograph where you leave it")
        compose.waitForIdle()
        val activity = compose.activity
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera writes through the Uri; the provider serves cacheDir/selfies.
        @Suppress("DEPRECATION")
        val out = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(activity.cacheDir, "selfies/${out.lastPathSegment}").outputStream().use {
            Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        see("Photo saved")
        // The board reloads once the message has gone.
        compose.mainClock.advanceTimeBy(5_000)
        val photo = world.jobs.photos["o2001"]!!
        assertNotNull(BitmapFactory.decodeByteArray(photo, 0, photo.size))

        on("#o2001", "Left in a safe place")
        answer("Note", "Behind the planter")
        gone("#o2001 ·")
        val o = world.jobs.orders["o2001"]!!
        assertEquals(OrderStatus.DELIVERED to "Behind the planter", o.status to o.safeDrop?.note)
    }
}
