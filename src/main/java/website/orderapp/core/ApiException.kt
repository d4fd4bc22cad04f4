/*
 * Exception carrying a numeric status, an optional code and per-field errors that can be looked up
 * by field name.
 */
package website.orderapp.core

class ApiException(
    message: String,
    val status: Int,
    val code: String? = null,
    val fields: List<FieldError> = emptyList(),
) : Exception(message) {
    /**
     * Returns the first matching field's message, so later duplicates are ignored; null when no
     * field matches.
     */
    fun fieldError(field: String): String? = fields.firstOrNull { it.field == field }?.message

    /** The single field error's message if there is exactly one, otherwise the exception message. */
    val shown: String get() = fields.singleOrNull()?.message ?: message ?: ""
}
