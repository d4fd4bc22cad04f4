/*
 * Holds a member's optional email and required role for serialization.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * A missing email decodes as null, but role has no default, so input without it fails to decode.
 */
@Serializable
data class MemberRequest(
    val email: String? = null,
    val role: String
)
