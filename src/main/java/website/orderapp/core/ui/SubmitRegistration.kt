/*
 * Submits the registration form with the chosen account type and moves to email confirmation when
 * the server returns an address. Failure holds the whole ApiException rather than its text, and it
 * is cleared only after a successful request.
 */
package website.orderapp.core.ui

import androidx.compose.runtime.MutableState
import website.orderapp.core.AccountType
import website.orderapp.core.Api
import website.orderapp.core.ApiException

/**
 * Register with the entered details.
 *
 * @param api the API client.
 * @param accountType the chosen account type, sent with the form.
 * @param onConfirm moves to the email confirmation step, given the address.
 * @param busy in-flight flag, held while the request runs.
 * @param form the entered details.
 * @param failure the reason shown beside the form.
 */
internal suspend fun submitRegistration(
    api: Api,
    accountType: AccountType,
    onConfirm: (String) -> Unit,
    busy: MutableState<Boolean>,
    form: MutableState<RegisterForm>,
    failure: MutableState<ApiException?>,
) {
    busy.value = true

    try {
        val confirmingEmail = api.register(
            form.value.toRequest(
                accountType,
            ),
        )
        // When register returns null, onConfirm is not called, but the referral is still cleared
        // and failure is reset.
        if (confirmingEmail != null) onConfirm(confirmingEmail)

        // The referral is cleared once the registration has gone through.
        api.invitedBy = null
        failure.value = null
    } catch (e: ApiException) {
        // On ApiException the referral is left in place, so a retry sends it again.
        failure.value = e
    }

    busy.value = false
}
