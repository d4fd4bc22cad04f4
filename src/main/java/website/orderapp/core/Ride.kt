/*
 * Models one ride as a serializable record of route, fare amounts in cents, rider and driver
 * details and timestamps, with two derived properties for a display label and a finished check.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * Only id and status lack defaults, so decoding requires just those two fields and fills every
 * other missing field with its default.
 */
@Serializable
data class Ride(
    val id: String,
    val status: String,
    val riderUserId: String? = null,
    val riderName: String? = null,
    val riderPhone: String? = null,
    val pickupAddress: String = "",
    val pickupLatitude: Double = 0.0,
    val pickupLongitude: Double = 0.0,
    val dropoffAddress: String = "",
    val dropoffLatitude: Double = 0.0,
    val dropoffLongitude: Double = 0.0,
    val passengers: Int = 1,
    val notes: String? = null,
    val distanceKm: Double = 0.0,
    val baseFeeCents: Int = 0,
    val distanceFeeCents: Int = 0,
    val totalCents: Int = 0,
    val driverPayCents: Int? = null,
    val currencyCode: String = "ZAR",
    val paymentType: String = "CASH",
    val driverUserId: String? = null,
    val driverName: String? = null,
    val driverPhone: String? = null,
    val vehicle: String? = null,
    val vehicleRegistration: String? = null,
    val pickupCode: String? = null,
    val closeReason: String? = null,
    val cancelledBy: String? = null,
    val requestedAt: String? = null,
    val completedAt: String? = null,
    val closedAt: String? = null,
    val ratingStars: Int? = null,
) {
    /**
     * An id of "abc123456789" gives "Ride #456789"; an id shorter than six characters appears
     * whole.
     */
    val number: String get() = "Ride #${id.takeLast(6)}"

    /**
     * The comparison is exact and case-sensitive, so any other status counts as unfinished.
     */
    val isFinished: Boolean
        get() = status == "COMPLETED" || status == "CANCELLED"
}
