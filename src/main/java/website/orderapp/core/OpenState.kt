/*
 * Serializable open status; absent fields decode as closed, with null times and reason.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class OpenState(
    val open: Boolean = false,
    val openUntil: String? = null,
    val opensNextAt: String? = null,
    val reason: String? = null,
)
