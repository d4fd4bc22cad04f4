/*
 * Serializable request holding a password, with forfeitWallet set to false when omitted.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class CloseAccountRequest(
    val password: String,
    val forfeitWallet: Boolean = false,
)
