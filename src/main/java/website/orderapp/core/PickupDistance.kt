/*
 * Serializable record of three distances: pickupKm may be null, and the other two default to 6.0.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class PickupDistance(
    val pickupKm: Double? = null,
    val platformKm: Double = 6.0,
    val reachKm: Double = 6.0,
)
