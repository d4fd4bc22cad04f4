/*
 * Exception carrying a numeric status, an optional code and per-field errors that can be looked up
 * by field name.
 */
package website.orderapp.core

/**
 * A failure from the OrderApp API, shown to the user as [message]. Carries the
 * per-field validation [fields] the server returns, so forms can mark exactly
 * the fields that need correcting.
 */
class ApiException(
    override val message: String,
    val status: Int,
    /** The server's machine-readable error code, eg "lockout" or "wrong_app". */
    val code: String? = null,
    /** Per-field problems the server reported. */
    val fields: List<FieldError> = emptyList(),
) : Exception(message) {
    /**
     * Returns the first matching field's message, so later duplicates are ignored; null when no
     * field matches.
     */
    fun fieldError(field: String): String? = fields.firstOrNull { it.field == field }?.message

    /** The single field error's message if there is exactly one, otherwise the exception message. */
    val shown: String get() = fields.singleOrNull()?.message ?: message

    /**
     * Each flag only compares code to one fixed string. send sets "offline" on an IOException and
     * startSession sets "wrong_app", while "lockout" can arrive only through the server's error
     * field in unwrap.
     */
    val isLockout: Boolean get() = code == "lockout"
    val isWrongApp: Boolean get() = code == "wrong_app"
    val isOffline: Boolean get() = code == "offline"
}
