package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * Siste kjente GPS-posisjon for sjåføren.
 */
@Serializable
data class DriverPosition(
    val latitude: Double,
    val longitude: Double,
    val at: String? = null,
)
