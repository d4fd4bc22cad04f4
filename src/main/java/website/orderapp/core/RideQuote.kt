package website.orderapp.core

import kotlinx.serialization.Serializable

/** A priced estimate for a ride. */
@Serializable data class RideQuote(
    val distanceKm: Double,
    val maxKm: Double = 0.0,
    val baseFeeCents: Int,
    val distanceFeeCents: Int,
    val totalCents: Int,
    val currencyCode: String = "ZAR",
    val minimumCents: Int = 0,
)
