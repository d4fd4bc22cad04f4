/*
 * Carries a driver's contact, vehicle, address and availability as one serializable value.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * Only addressLine1 and available are non-null; every other field may be null.
 */
@Serializable
data class DriverRequest(
    val phone: String?,
    val vehicle: String?,
    val addressLine1: String,
    val addressLine2: String?,
    val city: String?,
    val postalCode: String?,
    val available: Boolean
)
