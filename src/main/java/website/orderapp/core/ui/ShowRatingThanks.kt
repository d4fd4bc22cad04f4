/*
 * Shows a fixed confirmation in the snackbar, suspending until it is dismissed.
 */
package website.orderapp.core.ui

import androidx.compose.material3.SnackbarHostState

/** Confirms to the rider that their rating was sent. */
suspend fun showRatingThanks(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Thank you - your rating was sent")
}
