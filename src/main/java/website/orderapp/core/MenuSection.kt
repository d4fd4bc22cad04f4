package website.orderapp.core

import kotlinx.serialization.Serializable

/** A named group of menu items, optionally tied to a category. */
@Serializable
data class MenuSection(
    val categoryId: String? = null,
    val name: String,
    val items: List<MenuItem>
)
