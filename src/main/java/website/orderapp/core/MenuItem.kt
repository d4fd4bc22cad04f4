/*
 * Serializable menu item priced in cents, with its option groups; availability defaults to true.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class MenuItem(
    val id: String,
    val name: String,
    val description: String? = null,
    val priceCents: Int = 0,
    val available: Boolean = true,
    val options: List<OptionGroup> = emptyList(),
)
