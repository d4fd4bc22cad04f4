/*
 * Shows caller-supplied text in the snackbar, suspending until it is dismissed or times out.
 */
package website.orderapp.core.ui

import androidx.compose.material3.SnackbarHostState

/** Shows a short confirmation that a ride action worked. */
suspend fun showDoneMessage(snackbar: SnackbarHostState, done: String) {
    snackbar.showSnackbar(done)
}
