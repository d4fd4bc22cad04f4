/*
 * Holds a payment method's required code and optional name for kotlinx serialization.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class PaymentType(
    val code: String,
    val name: String = "",
)
