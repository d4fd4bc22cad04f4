/*
 * Fetches the rides the driver is driving and decodes the JSON array; a null or empty reply gives
 * an empty list.
 */
package website.orderapp.driver

import kotlinx.serialization.builtins.ListSerializer
import website.orderapp.core.Ride

suspend fun ridesMine(): List<Ride> {
    val s: String? = api.call("GET", "/api/rides/driving", null)
    if (s.isNullOrEmpty()) return emptyList()
    return api.json.decodeFromString(ListSerializer(Ride.serializer()), s)
}
