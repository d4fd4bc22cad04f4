/*
 * Saves a driver's registration and then their profile with two PUT requests in sequence. It
 * raises the busy flag while they run, shows a snackbar on success and stores any ApiException in
 * the failure state.
 */
package website.orderapp.driver

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import website.orderapp.core.ApiException
import website.orderapp.core.DriverProfile
import website.orderapp.core.DriverRequest
import website.orderapp.core.DriverStanding
import website.orderapp.core.RegistrationRequest

internal suspend fun saveDriverProfile(
    f: DriverRequest,
    snackbar: SnackbarHostState,
    busy: MutableState<Boolean>,
    registration: MutableState<String>,
    failure: MutableState<ApiException?>,
) {
    busy.value = true
    try {
        // Registration is saved through its own endpoint; a blank field is sent as null.
        // For example, "  AB12 " is sent as "AB12", and "   " is sent as null.
        val reg = registration.value.trim().ifEmpty { null }
        val standingBody = api.call(
            "PUT",
            "/api/driver/registration",
            api.encode(RegistrationRequest(reg)),
        )
        // The response is decoded to validate it; the result itself is not used.
        if (!standingBody.isNullOrEmpty()) {
            api.json.decodeFromString(DriverStanding.serializer(), standingBody)
        }
        // This request runs only if the registration request completes without an ApiException, so
        // a registration failure skips the profile save.
        val profileBody = api.call("PUT", "/api/profile/driver", api.encode(f))
        if (!profileBody.isNullOrEmpty()) {
            api.json.decodeFromString(DriverProfile.serializer(), profileBody)
        }
        snackbar.showSnackbar("Driver details saved")
        // showSnackbar suspends until the snackbar is dismissed, so an earlier failure stays set
        // until then.
        failure.value = null
    } catch (e: ApiException) {
        // Nothing here reverts a registration that was already saved when the profile request
        // fails.
        failure.value = e
    } finally {
        busy.value = false
    }
}
