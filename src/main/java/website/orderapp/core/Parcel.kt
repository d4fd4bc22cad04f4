/*
 * Holds one parcel order as a single immutable record: its route, fees, driver details and
 * handover codes, plus two values computed from the ID and status.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * Every property with a default may be absent when decoding, so only id, status and size are
 * required. Money is kept in whole cents alongside a currency code.
 */
@Serializable
data class Parcel(
    val id: String,
    val status: String,
    val size: String,
    val contents: String = "",
    val senderName: String? = null,
    val senderPhone: String? = null,
    val pickupAddress: String = "",
    val pickupLatitude: Double = 0.0,
    val pickupLongitude: Double = 0.0,
    val receiverName: String = "",
    val receiverPhone: String? = null,
    val dropoffAddress: String = "",
    val dropoffLatitude: Double = 0.0,
    val dropoffLongitude: Double = 0.0,
    val notes: String? = null,
    val payer: String = "SENDER",
    val paymentType: String = "CASH",
    val distanceKm: Double = 0.0,
    val sizeFeeCents: Int = 0,
    val distanceFeeCents: Int = 0,
    val totalCents: Int = 0,
    val driverPayCents: Int? = null,
    val currencyCode: String = "ZAR",
    val driverUserId: String? = null,
    val driverName: String? = null,
    val driverPhone: String? = null,
    val pickupCode: String? = null,
    val deliveryCode: String? = null,
    val driverCode: String? = null,
    val closeReason: String? = null,
    val placedAt: String? = null,
    val returnStartedAt: String? = null,
    val returnedAt: String? = null,
    val safeDrop: SafeDrop? = null,
) {
    /**
     * If the id is "abc123xyz", this gives "Parcel #123xyz". An id shorter than six characters is
     * used whole.
     */
    val number: String get() = "Parcel #${id.takeLast(6)}"
    /**
     * The comparison is exact and case-sensitive. Any other status, including an unknown one,
     * counts as not finished.
     */
    val isFinished: Boolean get() = status == "DELIVERED" || status == "CANCELLED" || status == "RETURNED"
}
