/*
 * Serializable record pairing a field name with an error message.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class FieldError(
    val field: String,
    val message: String,
)
