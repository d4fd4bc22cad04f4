/*
 * Turns incoming push messages into tappable notifications that reopen the app with the message's
 * data, and passes refreshed tokens to Push. A message is dropped early when Push.allowed refuses
 * or when the app has no launch intent. Push.prepare always runs before the notification is built.
 */
package website.orderapp.core

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Registers new push tokens and shows incoming push notifications.
 */
class PushMessages : FirebaseMessagingService() {
    /**
     * Firebase calls this whenever the device token changes, and the new token goes straight to
     * Push.register.
     */
    override fun onNewToken(token: String) {
        Push.register(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Only messages carrying a "notification" block are shown here.
        val notice = message.notification ?: return
        if (!Push.allowed(this)) return
        Push.prepare(this)

        // Tapping opens the app with the message data passed as extras.
        val launch = packageManager
            .getLaunchIntentForPackage(packageName) ?: return
        for ((key, value) in message.data) launch.putExtra(key, value)
        launch.addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        // The first identifier present is hashed into the PendingIntent request code. Two messages
        // for the same order share a code, so FLAG_UPDATE_CURRENT swaps in the newer message's
        // extras.
        val leadId =
            message.data["orderId"] ?: message.data["parcelId"] ?: message.data["rideId"] ?: message.data["kind"] ?: ""

        val tap = PendingIntent.getActivity(
            this, leadId.hashCode(), launch,
            PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE,
        )

        val notification = NotificationCompat.Builder(
            this, "orderapp",
        )
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(notice.title)
            .setContentText(notice.body)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(notice.body)
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()

        // Same tag and id: a newer message replaces the older one.
        val tag = notice.tag ?: message.data["kind"]
        // When the tag is null, the notification is keyed by id 1 alone, so all untagged messages
        // replace one another.
        getSystemService(NotificationManager::class.java)
            ?.notify(tag, 1, notification)
    }
}
