/*
 * Reads the same standing endpoint as standingMine and decodes it; a null or empty reply returns
 * null.
 */
package website.orderapp.driver

import website.orderapp.core.DriverStanding

suspend fun profileStanding(): DriverStanding? {
    val s: String? = api.call("GET", "/api/driver/standing", null)
    if (s.isNullOrEmpty()) return null
    return api.json.decodeFromString(DriverStanding.serializer(), s)
}
