/*
 * Holds an email and password as a serializable login payload.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
)
