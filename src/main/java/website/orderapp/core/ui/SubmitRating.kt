/*
 * Posts a ride rating built from Compose state holders and raises busy around the request. An API
 * failure is not thrown on to the caller; its text is put into problem instead.
 */
package website.orderapp.core.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.decodeFromString
import website.orderapp.core.ApiException
import website.orderapp.core.OrderApp
import website.orderapp.core.Ride
import website.orderapp.core.RideRating

/**
 * Sends the rider's star rating and optional comment for this ride.
 * On success [onDone] is called with true; an API error is shown in [problem].
 */
suspend fun submitRating(
    ride: Ride,
    onDone: (sent: Boolean) -> Unit,
    busy: MutableState<Boolean>,
    stars: MutableState<Int>,
    comment: MutableState<String>,
    problem: MutableState<String?>,
) {
    // Set before the suspending call, so anything observing busy sees the pending request while
    // the coroutine waits.
    busy.value = true
    try {
        val api = OrderApp.api
        // The comment is trimmed and a blank one becomes null, so "   " is sent as no comment.
        // Stars are sent unchanged.
        val response = api.call(
            "POST",
            "/api/rides/${ride.id}/rating",
            api.encode(
                RideRating(
                    stars.value,
                    comment.value.trim().ifEmpty { null },
                ),
            ),
        )
        if (!response.isNullOrEmpty()) {
            api.json.decodeFromString<Ride>(response)
        } else {
            // an empty reply cannot be read as a Ride
            Unit as Ride
        }
        onDone(true)
    } catch (e: ApiException) {
        // Only ApiException is caught. Its shown text goes to problem, and onDone is not called.
        problem.value = e.shown
    }
    busy.value = false
}
