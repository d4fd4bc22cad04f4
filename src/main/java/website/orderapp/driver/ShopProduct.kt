/*
 * Serializable product record in which every field but id has a default, so decoding needs only
 * id.
 */
package website.orderapp.driver

import kotlinx.serialization.Serializable

@Serializable
data class ShopProduct(
    val id: String,
    val name: String = "",
    val description: String? = null,
    val priceCents: Int = 0,
    val stock: Int? = null,
    val collectionNote: String? = null,
    val countsAsEquipment: Boolean = false,
)
