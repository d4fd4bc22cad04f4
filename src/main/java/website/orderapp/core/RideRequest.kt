package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * Request to create a new ride.
 */
@Serializable
data class RideRequest(
    val pickup: ParcelAddress? = null,
    val dropoff: ParcelAddress,
    val passengers: Int = 1,
    val notes: String? = null,
    val paymentType: String = "CASH"
)
