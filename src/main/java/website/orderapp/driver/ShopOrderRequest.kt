/*
 * Serializable order payload carrying product id, quantity, payment and currency code.
 */
package website.orderapp.driver

import kotlinx.serialization.Serializable
import website.orderapp.core.OrderApp

@Serializable
data class ShopOrderRequest(
    val productId: String,
    val quantity: Int,
    val payment: String,
    val currencyCode: String,
)

/** Api's pack encoder for the driver's own request types; null for any other body. */
internal fun shopBody(body: Any): String? =
    (body as? ShopOrderRequest)?.let { OrderApp.api.json.encodeToString(ShopOrderRequest.serializer(), it) }
