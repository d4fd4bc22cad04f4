/*
 * Fetches and decodes the driver's standing; a null or empty reply returns null before decoding.
 */
package website.orderapp.driver

import website.orderapp.core.DriverStanding

suspend fun standingMine(): DriverStanding? {
    val s: String? = api.call("GET", "/api/driver/standing", null)
    if (s.isNullOrEmpty()) return null
    return api.json.decodeFromString(DriverStanding.serializer(), s)
}
