/*
 * Holds one parcel price quote, with its size and distance inputs and its fees in cents.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing maxKm or currencyCode takes its declared default.
 */
@Serializable
data class ParcelQuote(
    val size: String,
    val distanceKm: Double,
    val maxKm: Double = 0.0,
    val sizeFeeCents: Int,
    val distanceFeeCents: Int,
    val totalCents: Int,
    val currencyCode: String = "ZAR"
)
