/*
 * Requests a share token for one order, decodes it from the raw JSON reply, builds a tracking URL
 * and opens the share sheet, showing API errors in a snackbar.
 */
package website.orderapp.core.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import website.orderapp.core.Api
import website.orderapp.core.ApiException
import website.orderapp.core.Order
import website.orderapp.core.ShareLink

/**
 * Asks the server for a tracking link and hands the resulting URL to the system share sheet.
 */
suspend fun shareDeliveryLink(api: Api, order: Order, context: Context, snackbar: SnackbarHostState) {
    try {
        // The body comes back as raw text or null, and is decoded below with the api's own Json
        // instance.
        val reply = api.call("POST", "/api/driver/order/${order.id}/share", null)
        // An empty reply is not a link; the cast fails just as the generic call would.
        @Suppress("CAST_NEVER_SUCCEEDS")
        val link = if (!reply.isNullOrEmpty()) {
            api.json.decodeFromString(ShareLink.serializer(), reply)
        } else {
            Unit as ShareLink
        }
        // The URL joins the api base URL, the hash route for tracking and the returned token.
        shareLink(context, "Follow my delivery", "${api.baseUrl}/#/track/${link.token}")
    } catch (e: ApiException) {
        snackbar.showSnackbar(e.message ?: "The link could not be made")
    }
}
