/*
 * Submits an email confirmation code and reports the result through shared Compose state: busy
 * brackets the call, and problem becomes null on success or the exception's shown text on
 * ApiException.
 */
package website.orderapp.core.ui

import androidx.compose.runtime.MutableState
import website.orderapp.core.Api
import website.orderapp.core.ApiException

/**
 * Verify [email] with the code in the form.
 *
 * @param api the API client holding the session.
 * @param email the address being confirmed.
 * @param busy in-flight flag, held while the check runs.
 * @param code the entered code, sent as typed.
 * @param problem the reason shown beside the form.
 */
internal suspend fun confirmEmailSubmit(
    api: Api,
    email: String,
    busy: MutableState<Boolean>,
    code: MutableState<String>,
    problem: MutableState<String?>,
) {
    busy.value = true
    // The try expression yields the new problem value, so one assignment covers both outcomes.
    problem.value = try {
        api.confirmEmail(email, code.value)
        null
    } catch (e: ApiException) {
        e.shown
    }
    busy.value = false
}
