package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * The driver's last known GPS position.
 */
@Serializable
data class DriverPosition(
    val latitude: Double,
    val longitude: Double,
    val at: String? = null,
)
