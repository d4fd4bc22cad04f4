/*
 * Pairs an email with a code in one kotlinx.serialization data class.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmRequest(
    val email: String,
    val code: String
)
