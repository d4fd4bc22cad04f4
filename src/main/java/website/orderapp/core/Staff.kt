/*
 * Serializable staff record whose defaults let decoding succeed when any field is absent.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class Staff(
    val restaurantName: String = "",
    val members: List<StaffMember> = emptyList(),
    val roles: List<String> = emptyList()
)
