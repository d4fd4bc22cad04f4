/*
 * The phone's side of push: the "orderapp" channel PushMessages posts to, whether notifications may
 * be shown, Firebase's start from the app's own settings, and the token's registration with the
 * server. Where Firebase can't run or can't be reached, the app goes on without push.
 */
package website.orderapp.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Push notifications for the signed-in account. */
object Push {
    /** Registrations run here, apart from any screen. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Make the channel PushMessages posts to; making it again changes nothing. */
    fun prepare(context: Context) {
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder("orderapp", NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName("Orders and deliveries")
                .build(),
        )
    }

    /** Whether notifications may be shown: on for this app and, from Android 13, permitted. */
    fun allowed(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED)

    /** Whether push can run here: Firebase starts from the settings in the app's resources. */
    fun available(context: Context): Boolean = FirebaseApp.initializeApp(context) != null

    /** Ask Firebase for this phone's token and register it. A failed request, or no messaging here, is ignored. */
    fun start(context: Context) {
        if (!available(context)) return
        runCatching { FirebaseMessaging.getInstance().token.addOnSuccessListener { register(it) } }
    }

    /** Send [token] to the server once someone is signed in; best effort, a failure is not shown. */
    fun register(token: String) {
        if (!OrderApp.ready || OrderApp.api.user == null) return
        scope.launch { quiet { OrderApp.api.registerPush(token) } }
    }
}
