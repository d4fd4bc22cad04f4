/*
 * Serializable wrapper carrying a single refresh token string.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class TokenRequest(
    val refreshToken: String
)
