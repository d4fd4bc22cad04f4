/*
 * Serializable single-field request body; email has no default, so decoding requires it.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class ResendRequest(val email: String)
