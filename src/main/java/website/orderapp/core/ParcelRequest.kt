/*
 * Holds a parcel order as a serializable value; decoding fails unless size and dropoff are
 * present.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * Absent payer and paymentType decode as SENDER and CASH.
 */
@Serializable
data class ParcelRequest(
    val size: String,
    val contents: String? = null,
    val pickup: ParcelAddress? = null,
    val receiverName: String? = null,
    val receiverPhone: String? = null,
    val dropoff: ParcelAddress,
    val notes: String? = null,
    val payer: String = "SENDER",
    val paymentType: String = "CASH"
)
