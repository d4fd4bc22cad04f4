/*
 * Models a serializable account record and derives the sides the account acts on.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * sides has no backing field, so it is never encoded; input without roles decodes to an empty
 * list.
 */
@Serializable
data class Profile(
    val id: String,
    val fullName: String,
    val email: String,
    val accountType: AccountType,
    // every side this account has accepted; may be empty
    val roles: List<AccountType> = emptyList(),
    val version: Int,
) {
    // falls back to just [accountType] when no roles are recorded
    val sides: List<AccountType> get() = roles.ifEmpty { listOf(accountType) }
}
