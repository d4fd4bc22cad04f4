/*
 * Serializable quote that pairs a PriceBreakdown with a payment type, which defaults to CASH.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class Quote(
    val price: PriceBreakdown,
    val paymentType: String = "CASH",
)
