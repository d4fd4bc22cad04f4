/*
 * Groups an email, password and optional message, which decoding may omit since it defaults to
 * null.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class Credentials(
    val email: String,
    val password: String,
    val message: String? = null
)
