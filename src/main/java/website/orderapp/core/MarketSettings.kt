/*
 * Holds market options: food and payment types, tip amounts in cents, and a card test flag.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input that omits any key.
 */
@Serializable
data class MarketSettings(
    val foodTypes: List<FoodType> = emptyList(),
    val paymentTypes: List<PaymentType> = emptyList(),
    val cardTestMode: Boolean = false,
    val tipOptionsCents: List<Int> = emptyList(),
)
