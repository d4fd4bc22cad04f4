/*
 * Holds parcel delivery settings: size choices, per-kilometre price in cents, a distance limit,
 * currency and payment types.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that leaves any key out.
 */
@Serializable
data class ParcelOptions(
    val sizes: List<ParcelSize> = emptyList(),
    val perKmCents: Int = 0,
    val maxKm: Double = 0.0,
    val currencyCode: String = "ZAR",
    val paymentTypes: List<String> = listOf("CASH"),
    val cardTestMode: Boolean = false,
)
