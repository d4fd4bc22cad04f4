/*
 * Plays the push service's part by hand: it feeds a device token and a notification message to the
 * app's messaging service and checks what reaches the stub server and the notification tray. The
 * posted notification's tap intent is then delivered to the activity while it shows another tab,
 * and signing out is expected to empty the server's token list again. The order of steps matters:
 * the token must be registered before the message is sent, and the permission is granted only
 * between the two deliveries.
 */
package website.orderapp.driver

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.PushDevices
import website.orderapp.core.PushMessages

/** Job 21, with the host playing Firebase's part: token to the server, tray message, tap, sign-out forgets. */
@Config(qualifiers = "w400dp-h800dp")
class PushTest : AppTest() {
    /**
     * The getter reads account d1's PushDevices afresh on each use. The token is kept under the
     * key "DRIVER".
     */
    private val tokens get() = world.byId("d1")!!.part { PushDevices() }.tokens

    /**
     * Unlike the tab helper in ProfileTest, this one does not wait, so the tab bar must already be
     * on screen.
     */
    private fun tab(name: String) = compose.onNode(hasText(name) and hasClickAction()).performClick()

    @Test fun tokenMessageTapAndSignOut() {
        signIn()
        see("Off duty")
        // setupService creates the service and runs its onCreate, much as the system would.
        val service = Robolectric.setupService(PushMessages::class.java)
        service.onNewToken("tok-1")
        // The token reaches the server asynchronously. The map is read while holding world's
        // monitor, and the check is repeated until the token lands.
        compose.waitUntil(10_000) { synchronized(world) { tokens["DRIVER"] == "tok-1" } }

        // These data keys follow Firebase's wire format for a notification message: gcm.n.e marks
        // it as one, the two gcm.notification keys carry the title and the body, and orderId is an
        // ordinary data field.
        val message = RemoteMessage.Builder("orderapp@fcm.example")
            .addData("gcm.n.e", "1")
            .addData("gcm.notification.title", "Order ready")
            .addData("gcm.notification.body", "Pizza Nord has your order ready")
            .addData("orderId", "o2001")
            .build()
        val tray = shadowOf(compose.activity.getSystemService(NotificationManager::class.java))
        // Notifications not permitted yet: nothing is shown.
        service.onMessageReceived(message)
        // Without POST_NOTIFICATIONS the service posts nothing, and the same message is delivered
        // again once the permission is granted.
        assertTrue(tray.allNotifications.isEmpty())
        shadowOf(compose.activity.application).grantPermissions(POST_NOTIFICATIONS)
        service.onMessageReceived(message)
        val shown = tray.allNotifications.single()
        assertEquals("Order ready", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Pizza Nord has your order ready", shown.extras.getString(Notification.EXTRA_TEXT))

        // Tapping it while on another tab brings the deliveries tab back.
        tab("Profile")
        see("Sign out")
        // savedIntent is the intent wrapped inside the notification's PendingIntent, so it shows
        // what a tap would deliver.
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals("o2001", tap.getStringExtra("orderId"))
        // onNewIntent has to run on the UI thread, just as a tap on a notification reaches an
        // activity that is already running.
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, tap) }
        see("Off duty")

        tab("Profile")
        click("Sign out")
        see("Sign in")
        // Signing out should make the app remove its token on the server, which the test polls
        // for.
        compose.waitUntil(10_000) { synchronized(world) { tokens.isEmpty() } }
    }
}
