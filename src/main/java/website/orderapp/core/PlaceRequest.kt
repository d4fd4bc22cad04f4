/*
 * Carries one order's placement request as a kotlinx-serializable data class.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * Omitted orderType, paymentType and tipCents decode to DELIVERY, CASH and zero.
 */
@Serializable
data class PlaceRequest(
    val restaurantId: String,
    val items: List<LineRequest>,
    val notes: String?,
    val orderType: String = "DELIVERY",
    val paymentType: String = "CASH",
    val tipCents: Int = 0,
)
