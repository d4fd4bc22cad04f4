/*
 * Shows a thank-you snackbar whose wording follows the check outcome.
 */
package website.orderapp.driver

import androidx.compose.material3.SnackbarHostState
import website.orderapp.core.SelfieState

internal suspend fun selfieSavedSnackbar(snackbar: SnackbarHostState, result: SelfieState) {
    // Only the exact string MATCH gets the match wording.
    val msg = if (result.checked == "MATCH") "Thank you - that is you"
              else "Thank you - selfie saved"
    snackbar.showSnackbar(msg)
}
