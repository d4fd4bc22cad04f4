package website.orderapp.core

import kotlinx.serialization.Serializable

/** A driver's saved contact, vehicle, working address (with its position) and duty flag. */
@Serializable
data class DriverProfile(
    val phone: String? = null,
    val vehicle: String? = null,
    val addressLine1: String = "",
    val addressLine2: String? = null,
    val city: String? = null,
    val postalCode: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val available: Boolean = false,
)
