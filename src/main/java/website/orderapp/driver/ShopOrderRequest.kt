/*
 * Serializable order payload carrying product id, quantity, payment and currency code.
 */
package website.orderapp.driver

import kotlinx.serialization.Serializable

@Serializable
data class ShopOrderRequest(
    val productId: String,
    val quantity: Int,
    val payment: String,
    val currencyCode: String,
)
