/*
 * Serializable payment-start data; reference and URL are required, while the other fields take
 * defaults when absent.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class PaymentStarted(
    val reference: String,
    val authorizationUrl: String,
    val amountCents: Int = 0,
    val currencyCode: String = "ZAR",
    val testMode: Boolean = false,
)
