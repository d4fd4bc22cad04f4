/*
 * Requests a new confirmation code for an address. On success it clears the code and confirms with
 * a snackbar; on ApiException only the problem text changes.
 */
package website.orderapp.core.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import website.orderapp.core.Api
import website.orderapp.core.ApiException

/**
 * Send a fresh code.
 *
 * The code field is emptied once the new code has been requested.
 *
 * @param api the API client holding the session.
 * @param email the address the code is sent to.
 * @param snackbar where the follow up is reported.
 * @param code the entered code, cleared.
 * @param problem the reason shown beside the form, set or cleared.
 */
internal suspend fun resendConfirmEmailCode(
    api: Api,
    email: String,
    snackbar: SnackbarHostState,
    code: MutableState<String>,
    problem: MutableState<String?>,
) {
    try {
        api.resendCode(email)
        // The code is cleared before the snackbar shows, so the field is already empty while the
        // message is visible.
        code.value = ""
        snackbar.showSnackbar("A new code is on its way to $email")
        // This runs only after showSnackbar returns, once the snackbar is dismissed, so any
        // earlier problem stays visible until then.
        problem.value = null
    } catch (e: ApiException) {
        problem.value = e.shown
    }
}
