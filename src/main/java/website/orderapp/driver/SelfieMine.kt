/*
 * Fetches and decodes the driver's selfie state; a null or empty reply returns null.
 */
package website.orderapp.driver

import website.orderapp.core.SelfieState

suspend fun selfieMine(): SelfieState? {
    val s: String? = api.call("GET", "/api/selfies/mine", null)
    if (s.isNullOrEmpty()) return null
    return api.json.decodeFromString(SelfieState.serializer(), s)
}
