/*
 * Asks the server for a share token for the ride and builds a tracking URL from the API base URL
 * and that token. It then passes the message to shareText. An API failure becomes a snackbar
 * message rather than an exception.
 */
package website.orderapp.core.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.serialization.decodeFromString
import website.orderapp.core.ApiException
import website.orderapp.core.OrderApp
import website.orderapp.core.Ride
import website.orderapp.core.ShareLink

/** Generates a follow-my-ride link and opens the share
 * sheet, so the rider can send their live ride to others. */
suspend fun shareRide(
    ride: Ride,
    context: Context,
    snackbar: SnackbarHostState,
) {
    try {
        val api = OrderApp.api
        // The POST carries no body. The reply is decoded into a ShareLink only when it is not
        // empty.
        val link: ShareLink = api.call(
            "POST",
            "/api/rides/${ride.id}/share",
            null,
        ).let { body ->
            if (!body.isNullOrEmpty()) {
                api.json.decodeFromString<ShareLink>(body)
            } else {
                // an empty reply cannot be read as a ShareLink
                Unit as ShareLink
            }
        }
        // For example, a token abc makes the message end with baseUrl followed by "/#/track/abc".
        shareText(
            context,
            "Follow my ride",
            "I am on an OrderApp ride - " +
                "follow it here: " +
                "${OrderApp.api.baseUrl}/#/track/" +
                link.token,
        )
    } catch (e: ApiException) {
        snackbar.showSnackbar(e.message ?: "The link could not be made")
    }
}
