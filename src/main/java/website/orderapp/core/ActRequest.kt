/*
 * Serializable request body whose three fields are all optional and default to null.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class ActRequest(val code: String? = null, val prepMinutes: Int? = null, val reason: String? = null)
