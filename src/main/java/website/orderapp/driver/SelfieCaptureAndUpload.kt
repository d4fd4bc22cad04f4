/*
 * Runs one selfie check: samples the camera preview into a burst of encoded frames plus one larger
 * image, uploads them together and passes the decoded reply to onResult. Encoding runs on
 * Dispatchers.Default so compression stays off the caller's dispatcher. statusState holds the
 * user-facing text for each step and is cleared on success. busyState is only ever set to false
 * here, on a failure or when onResult declines the result.
 */
package website.orderapp.driver

import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import website.orderapp.core.ApiException
import website.orderapp.core.OrderApp
import website.orderapp.core.SelfieState
import website.orderapp.core.SelfieUpload

/**
 * Takes 8 small frames from [view], 180 ms apart, plus one 1280-wide shot, posts them to
 * /api/selfies and hands the answer to [onResult]; when [onResult] returns false the camera
 * is made ready again.
 */
internal suspend fun selfieCaptureAndUpload(
    view: PreviewView,
    onResult: (SelfieState) -> Boolean,
    statusState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        statusState.value = "Hold still and look at the camera..."
        // A short burst of small frames for liveness, then one big one for the photo we keep.
        val frames = mutableListOf<String>()
        // Eight ticks at 180 ms make the burst last about 1.44 s; a tick without a bitmap adds
        // nothing, so frames can hold fewer than eight entries, even none.
        repeat(FRAMES) {
            view.bitmap?.let { frames += withContext(Dispatchers.Default) { jpeg64(it, 480) } }
            delay(FRAME_GAP_MS)
        }
        // A missing bitmap here throws and lands in the IllegalStateException branch with a retry
        // message.
        val shot = view.bitmap ?: throw IllegalStateException("no picture")
        val selfie = withContext(Dispatchers.Default) { jpeg64(shot, 1280) }
        statusState.value = "Checking..."
        val api = OrderApp.api
        val response = api.call("POST", "/api/selfies", api.encode(SelfieUpload(selfie, frames)))
        // An empty body gives no result and fails like a refusal; a filled one is decoded as JSON.
        val result = if (response.isNullOrEmpty()) throw ApiException("The server gave no selfie result.", 500)
                     else api.json.decodeFromString(SelfieState.serializer(), response)
        statusState.value = null      // clear the guidance line
        // On true, busyState is left as it was and the caller decides what follows.
        if (!onResult(result)) busyState.value = false
    } catch (e: ApiException) {
        // A field error for "file" takes priority over the general message.
        statusState.value = e.fieldError("file") ?: e.message
        busyState.value = false
    } catch (e: IllegalStateException) {
        // The preview had no bitmap to capture.
        statusState.value = "The camera gave no picture - try again."
        busyState.value = false
    }
}
