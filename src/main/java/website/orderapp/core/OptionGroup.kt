/*
 * Serializable named group of option choices, allowing zero to one picks by default.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class OptionGroup(
    val id: String,
    val name: String,
    val minChoices: Int = 0,
    val maxChoices: Int = 1,
    val choices: List<OptionChoice> = emptyList(),
)
