/*
 * Shows a fixed support confirmation in the snackbar; the call suspends until it is dismissed.
 */
package website.orderapp.core.ui

import androidx.compose.material3.SnackbarHostState

/** Confirms to the rider that their problem report was
 * sent to support. */
suspend fun showSupportSent(snackbar: SnackbarHostState) {
    snackbar.showSnackbar(
        "Sent - OrderApp support will look into it",
    )
}
