/*
 * Serializable food type with code and name; a missing imageId decodes as null.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class FoodType(
    val code: String,
    val name: String,
    val imageId: String? = null,
)
