/*
 * Fetches a ride's driver card and posts a ride issue report through the shared OrderApp.api
 * client, the latter updating Compose state for progress and errors.
 */
package website.orderapp.core.ui

import androidx.compose.runtime.MutableState
import website.orderapp.core.Api
import website.orderapp.core.ApiException
import website.orderapp.core.DriverCard
import website.orderapp.core.OrderApp
import website.orderapp.core.Ride

private suspend fun fetchDriverCard(ride: Ride): DriverCard {
    val api: Api = OrderApp.api
    // Response text is JSON-decoded with the client's own json instance.
    val text = api.call("GET", "/api/rides/${ride.id}/driver", null)
    if (!text.isNullOrEmpty()) {
        return api.json.decodeFromString<DriverCard>(text)
    }
    // Without a body there is nothing to decode; Unit is handed on in its place.
    @Suppress("CAST_NEVER_SUCCEEDS")
    return Unit as DriverCard
}

private suspend fun sendReport(
    ride: Ride,
    onDone: (Boolean) -> Unit,
    busy: MutableState<Boolean>,
    category: MutableState<String?>,
    text: MutableState<String>,
    problem: MutableState<String?>,
) {
    busy.value = true
    try {
        val api: Api = OrderApp.api
        val path = "/api/rides/${ride.id}/issues"
        // category must already be set; the report text is trimmed first.
        val body = api.encode(IssueRequest(category.value!!, text.value.trim()))
        api.call("POST", path, body)
        onDone(true)
    } catch (error: ApiException) {
        problem.value = error.shown
    }
    busy.value = false
}
