/*
 * Posts a ride action to a path built from the ride id and action.act. A given code is wrapped in
 * an ActRequest.
 */
package website.orderapp.core.ui

import kotlinx.serialization.decodeFromString
import website.orderapp.core.ActRequest
import website.orderapp.core.OrderApp
import website.orderapp.core.Ride

/**
 * Sends the action to the server. A given code is sent in the request body;
 * without a code no body is sent at all.
 */
suspend fun sendRideAction(ride: Ride, action: OrderAction, code: String?): Unit {
    val api = OrderApp.api
    val response = api.call(
        "POST",
        "/api/rides/${ride.id}/${action.act}",
        code?.let { ActRequest(it) }?.let { api.encode(it) },
    )
    // A non-empty reply is parsed as a Ride, so malformed JSON fails here in the decoder.
    if (!response.isNullOrEmpty()) {
        api.json.decodeFromString<Ride>(response)
    } else {
        // an empty reply cannot be read as a Ride
        Unit as Ride
    }
}
