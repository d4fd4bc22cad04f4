/*
 * Shows a confirmation snackbar and suspends until it is dismissed or times out.
 */
package website.orderapp.core.ui

import androidx.compose.material3.SnackbarHostState

/**
 * Confirms a finished action by showing [done] in a snackbar with the default options.
 */
suspend fun showDoneSnackbar(snackbar: SnackbarHostState, done: String) {
    snackbar.showSnackbar(done)
}
