/*
 * Serializable error payload; any field absent from the input decodes as null.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(val error: String? = null, val message: String? = null, val fields: List<FieldError>? = null)
