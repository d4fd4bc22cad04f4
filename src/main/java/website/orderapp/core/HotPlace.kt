/*
 * Serializable place record with coordinates, two counts, an optional label and a distance; every
 * field has a default, so absent keys decode.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class HotPlace(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val recent: Int = 0,
    val usual: Int = 0,
    val near: String? = null,
    val kmAway: Double = 0.0,
)
