/*
 * Holds one serializable refund option tied to an order.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * When decoding, missing fields take their defaults: "CASH", zero cents, empty text and a null
 * autoCardAt.
 */
@Serializable
data class RefundChoice(
    val id: String,
    val orderId: String,
    val orderNumber: String = "",
    val restaurantName: String = "",
    val paymentType: String = "CASH",
    val amountCents: Int = 0,
    val reason: String = "",
    val autoCardAt: String? = null
)
