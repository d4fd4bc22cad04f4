package website.orderapp.core

import kotlinx.serialization.Serializable

/** Serializable details of a driver and their vehicle. */
@Serializable
data class DriverCard(
    val name: String = "",
    val phone: String? = null,
    val vehicle: String? = null,
    val vehicleType: String? = null,
    val vehicleRegistration: String? = null,
    val hasPhoto: Boolean = false,
    /** Position of the driver, if known. */
    val position: DriverPosition? = null,
    /** Distance to the driver in km, if known. */
    val kmAway: Double? = null,
    val praise: Praise? = null
)
