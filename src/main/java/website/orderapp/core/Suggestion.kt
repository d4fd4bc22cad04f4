/*
 * Serializable suggestion: id is required, main defaults empty, secondary may be null.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class Suggestion(
    val id: String,
    val main: String = "",
    val secondary: String? = null,
)
