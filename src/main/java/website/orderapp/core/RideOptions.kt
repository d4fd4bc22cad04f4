/*
 * Holds the ride ordering settings as one serializable value, with prices in whole cents.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys still decode and an empty object gives disabled
 * rides.
 */
@Serializable
data class RideOptions(
    val enabled: Boolean = false,
    val baseCents: Int = 0,
    val perKmCents: Int = 0,
    val minimumCents: Int = 0,
    val maxKm: Double = 0.0,
    val maxPassengers: Int = 4,
    val currencyCode: String = "ZAR",
    val paymentTypes: List<String> = listOf("CASH"),
    val cardTestMode: Boolean = false
)
