/*
 * Serializable wrapper for one token string; decoding needs the token field.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class ShareLink(
    val token: String
)
