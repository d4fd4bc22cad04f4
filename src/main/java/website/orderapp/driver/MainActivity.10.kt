/*
 * Gates driver registration on a picked address and, when clear, runs it in a coroutine that
 * reports the client number or the API error, with a busy flag set around the call.
 */
package website.orderapp.driver

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import website.orderapp.core.ApiException
import website.orderapp.core.DriverRequest

// Submit handler for the profile tab. While the address still waits to be picked from the
// suggestions, only the address problem is shown; otherwise the registration runs in the scope.
private fun DriverRequest.submit(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    addressPending: Boolean,
    onAddressProblem: (String) -> Unit,
    onRegistered: (String) -> Unit,
    onError: (ApiException) -> Unit,
    setBusy: (Boolean) -> Unit,
) {
    if (addressPending) {
        onAddressProblem("Pick your address from the list so we know exactly where it is - or enter it by hand.")
    } else {
        // launch returns at once, so results arrive later through the callbacks.
        scope.launch {
            setBusy(true)
            try {
                val result = registerDriver()
                onRegistered(result.client_number)
            } catch (error: ApiException) {
                onError(error)
                snackbar.showSnackbar(error.message ?: "Something went wrong", withDismissAction = true)
            } finally {
                // Runs on success, error or cancellation, so busy is always cleared.
                setBusy(false)
            }
        }
    }
}
