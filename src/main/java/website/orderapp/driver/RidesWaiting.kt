/*
 * Fetches available rides, appending all to the path unchanged, so "" requests
 * /api/rides/available; a null or empty reply gives an empty list.
 */
package website.orderapp.driver

import kotlinx.serialization.builtins.ListSerializer
import website.orderapp.core.Ride

suspend fun ridesWaiting(all: String): List<Ride> {
    val s: String? = api.call("GET", "/api/rides/available" + all, null)
    if (s.isNullOrEmpty()) return emptyList()
    return api.json.decodeFromString(ListSerializer(Ride.serializer()), s)
}
