/*
 * Serializable choice; an absent price decodes as zero cents and availability as true.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class OptionChoice(val id: String, val name: String, val priceCents: Int = 0, val available: Boolean = true)
