/*
 * Runs one camera photo through an off-thread upright step, removes the temporary file, uploads
 * the resulting bytes as JPEG, and reports the result in a snackbar before clearing busy and
 * calling onChanged.
 */
package website.orderapp.driver

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import website.orderapp.core.ApiException

/**
 * Sends a photo taken with the camera to the server and tells the driver how
 * it went.
 *
 * The image is turned upright before it is sent.
 *
 * @param file the temporary file the camera wrote
 * @param path where the server files the photo
 * @param onChanged runs once the photo has been attempted
 * @param busy set while the photo is being handled
 */
internal suspend fun uploadDroppedPhoto(
    file: File,
    snackbar: SnackbarHostState,
    path: String,
    onChanged: () -> Unit,
    busy: MutableState<Boolean>,
) {
    // Raised before any work so the screen reflects the whole sequence, including the wait on the
    // snackbar below.
    busy.value = true
    // A null result from upright sends control to the re-take message instead of an upload.
    val bytes = withContext(Dispatchers.Default) { upright(file) }
    // The turned copy, not the original, leaves the app.
    file.delete()
    if (bytes != null) {
        try {
            api.upload(path, bytes, "image/jpeg")
            snackbar.showSnackbar("Photo saved - now tap \"Left in a safe place\"")
        } catch (e: ApiException) {
            snackbar.showSnackbar(e.message ?: "The photo could not be sent")
        }
    } else {
        snackbar.showSnackbar("That photo could not be read. Take it again.")
    }
    // showSnackbar suspends until the message is dismissed, so busy clears and onChanged runs only
    // afterwards.
    busy.value = false
    onChanged()
}
