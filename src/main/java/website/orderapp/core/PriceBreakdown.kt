/*
 * Carries an order's price parts as whole cents, plus a distance, for kotlinx serialization.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input with any key missing.
 */
@Serializable
data class PriceBreakdown(
    val orderType: String = "DELIVERY",
    val subtotalCents: Int = 0,
    val deliveryFeeCents: Int = 0,
    val serviceFeeCents: Int = 0,
    val tipCents: Int = 0,
    val totalCents: Int = 0,
    val distanceKm: Double = 0.0
)
