/*
 * Serializable snapshot of a driver shop: products, balance in cents, shop orders and currency
 * code.
 */
package website.orderapp.driver

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization can decode input that leaves any of them
 * out.
 */
@Serializable
data class DriverShop(
    val products: List<ShopProduct> = emptyList(),
    val balanceCents: Int = 0,
    val orders: List<ShopOrder> = emptyList(),
    val currencyCode: String = "ZAR",
)
