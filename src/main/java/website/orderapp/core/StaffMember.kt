package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * A member of the business team. [userId] is required; every other field has a default.
 */
@Serializable
data class StaffMember(
    val userId: String,
    val fullName: String = "",
    val email: String = "",
    val role: String = "",
    val since: String? = null,
    val disabled: Boolean = false,
)
