/*
 * shows a fixed confirmation; invoke suspends until the snackbar is dismissed or times out.
 */
package website.orderapp.core.ui

import androidx.compose.material3.SnackbarHostState

// confirm a support message was received on the snackbar
class ThankYouSupportSnackbar(private val snackbar: SnackbarHostState) {
    suspend operator fun invoke() {
        snackbar.showSnackbar("Thank you - OrderApp support will look into it")
    }
}
