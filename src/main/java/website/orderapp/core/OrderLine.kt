/*
 * Serializable order line with prices in integer cents and optional options text.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class OrderLine(
    val id: String,
    val itemName: String,
    val unitPriceCents: Int,
    val quantity: Int,
    val lineTotalCents: Int,
    val optionsText: String? = null,
)
