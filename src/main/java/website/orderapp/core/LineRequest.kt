/*
 * Serializable order line naming a menu item, a quantity and options; only optionIds may be absent
 * when decoding.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class LineRequest(
    val menuItemId: String,
    val quantity: Int,
    val optionIds: List<String> = emptyList(),
)
