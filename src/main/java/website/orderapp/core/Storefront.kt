/*
 * Pairs a restaurant Listing with its menu sections for serialization.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class Storefront(
    val restaurant: Listing,
    val menu: List<MenuSection>,
)
