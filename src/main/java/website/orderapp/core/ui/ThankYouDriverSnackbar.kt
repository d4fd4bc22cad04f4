/*
 * shows a fixed thank-you; invoke suspends until the snackbar is dismissed or times out.
 */
package website.orderapp.core.ui

import androidx.compose.material3.SnackbarHostState

// thank the user for the driver on the snackbar
class ThankYouDriverSnackbar(private val snackbar: SnackbarHostState) {
    suspend operator fun invoke() {
        snackbar.showSnackbar("Thank you - your driver gets all of it")
    }
}
