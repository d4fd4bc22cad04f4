package website.orderapp.core

import kotlinx.serialization.Serializable

/** The registration answer: tokens, the profile and whether the email must be confirmed. */
@Serializable data class Registered(
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val expiresInSeconds: Long = 0,
    val user: Profile? = null,

    val confirmEmail: Boolean = false,

    val email: String? = null,

    val mailNote: String? = null,
)
