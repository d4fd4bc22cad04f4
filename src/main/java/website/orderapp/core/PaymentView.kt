/*
 * Describes one payment by reference, with its amount in cents, currency, status and optional
 * links to an order, parcel or ride.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * Fields absent from decoded input take the defaults shown.
 */
@Serializable
data class PaymentView(
    val reference: String,
    val kind: String = "ORDER",
    val status: String = "PENDING",
    val amountCents: Int = 0,
    val currencyCode: String = "ZAR",
    val orderId: String? = null,
    val parcelId: String? = null,
    val message: String? = null,
    val rideId: String? = null,
)
