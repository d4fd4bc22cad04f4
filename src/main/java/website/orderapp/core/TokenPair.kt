/*
 * Serializable holder of access and refresh tokens plus a Profile; an absent expiresInSeconds
 * decodes as 0.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class TokenPair(
    val accessToken: String,
    val refreshToken: String,
    val expiresInSeconds: Long = 0,
    val user: Profile
)
