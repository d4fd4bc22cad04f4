/*
 * Sends an appeal through the shared OrderApp API client, built from the trimmed email, the
 * password as typed and the trimmed message. It then hands the returned standing to the caller and
 * confirms with a snackbar. Problem is cleared first and set to the exception's shown text on
 * ApiException, which also skips onChanged and the snackbar.
 */
package website.orderapp.core.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import website.orderapp.core.ApiException
import website.orderapp.core.Credentials
import website.orderapp.core.OrderApp
import website.orderapp.core.Standing

/**
 * Send an appeal for the deactivated account as a POST to `/api/auth/appeal`,
 * then pass the [Standing] the server returns to [onChanged].
 *
 * @param email the page's email field.
 * @param password the page's password field.
 * @param onChanged applies the standing the server sent back.
 * @param snackbar where the confirmation is reported.
 * @param busy in-flight flag, held while the message is being sent.
 * @param problem the reason shown beside the field.
 * @param text the entered message.
 */
internal suspend fun submitAppeal(
    email: String,
    password: String,
    onChanged: (Standing) -> Unit,
    snackbar: SnackbarHostState,
    busy: MutableState<Boolean>,
    problem: MutableState<String?>,
    text: MutableState<String>,
) {
    busy.value = true
    problem.value = null

    try {
        val api = OrderApp.api
        // raw may be null or empty, so it is decoded as JSON only when it holds text.
        val raw = api.call(
            "POST",
            "/api/auth/appeal",
            api.encode(
                Credentials(
                    email.trim(),
                    password,
                    text.value.trim(),
                ),
            ),
        )

        // An empty body is treated as a Unit response.
        val standing = if (!raw.isNullOrEmpty()) {
            api.json.decodeFromString<Standing>(raw)
        } else {
            Unit as Standing
        }
        // onChanged runs before the snackbar, so the new standing applies without waiting for the
        // snackbar to be dismissed.
        onChanged(standing)

        snackbar.showSnackbar("Your appeal has been sent")
    } catch (e: ApiException) {
        problem.value = e.shown
    }

    busy.value = false
}
