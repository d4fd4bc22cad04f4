/*
 * Runs one sign-in attempt and writes every outcome back into the Compose state holders it is
 * given. The flag in busy brackets the attempt. The standing holder is cleared first and filled
 * only on the disabled-account path. The error holder is written once, after the attempt has
 * finished.
 */
package website.orderapp.core.ui

import androidx.compose.runtime.MutableState
import website.orderapp.core.Api
import website.orderapp.core.ApiException
import website.orderapp.core.Credentials
import website.orderapp.core.Standing

/** Signs in: points the api at the server and clears any prior standing. An unconfirmed
 *  email goes to its confirm step, a disabled account has its standing fetched, and any
 *  other failure is shown as the error. */
internal suspend fun signIn(
    api: Api,
    onConfirm: (String) -> Unit,
    busy: MutableState<Boolean>,
    server: MutableState<String>,
    standing: MutableState<Standing?>,
    email: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String?>,
) {
    busy.value = true
    // The base URL is set before login, so the request, and any standing fetch after it, goes to
    // the server currently entered.
    api.baseUrl = server.value
    // Clearing the standing here keeps a result from an earlier attempt from showing beside this
    // one.
    standing.value = null
    // Errors collect here and land in the error holder only at the end, so a successful login
    // leaves this null and clears any earlier message.
    var err: String? = null
    try {
        api.login(email.value, password.value)
    } catch (e: ApiException) {
        when (e.code) {
            "email_unconfirmed" -> onConfirm(email.value.trim())
            "account_disabled" -> try {
                val body = Credentials(email.value.trim(), password.value)
                val out = api.call("POST", "/api/auth/standing", api.encode(body))
                // An empty body can only stand for Unit, so the cast fails just as a Unit response would
                standing.value = if (!out.isNullOrEmpty()) api.json.decodeFromString(Standing.serializer(), out) else Unit as Standing
            } catch (e2: ApiException) {
                err = e2.message
            }
            else -> err = e.message
        }
    }
    error.value = err
    busy.value = false
}
