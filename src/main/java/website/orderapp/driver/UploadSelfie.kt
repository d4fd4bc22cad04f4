/*
 * Takes a selfie file through decoding, upload, cleanup and user feedback in one suspending
 * sequence, folding the outcome into a single nullable error text that picks the snackbar message.
 */
package website.orderapp.driver

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import website.orderapp.core.OrderApp
import website.orderapp.core.attempt

/**
 * Reads the selfie into JPEG bytes and sends it to the server, then removes
 * the temporary file and shows either the thank-you or the error.
 *
 * @param photo the taken photo, deleted once the upload has ended.
 * @param snackbar the snackbar the thank-you / error shows on.
 * @param onTaken run after a successful upload.
 * @param sending the busy flag, cleared when the upload ends.
 */
suspend fun uploadSelfie(
    photo: File,
    snackbar: SnackbarHostState,
    onTaken: () -> Unit,
    sending: MutableState<Boolean>,
) {
    // The photo is turned into JPEG bytes off the main thread (null if it cannot be read).
    val bytes = withContext(Dispatchers.Default) { prepare(photo) }
    // Null here means success; when the bytes could not be read, the upload is skipped and the
    // read error becomes the failure.
    val failure = if (bytes == null) {
        "That picture could not be read - take it again."
    } else {
        // attempt turns a failed upload into an error text, null on success.
        attempt {
            OrderApp.api.upload("/api/selfies", bytes, "image/jpeg")
        }
    }
    // The temporary photo file is removed whether or not the upload worked.
    photo.delete()
    // Cleared before any snackbar because showSnackbar suspends until the message is dismissed or
    // times out.
    sending.value = false
    if (failure != null) {
        snackbar.showSnackbar(failure)
    } else {
        snackbar.showSnackbar("Thank you - selfie saved")
        // Runs only after the thank-you snackbar has gone, for the same reason.
        onTaken()
    }
}
