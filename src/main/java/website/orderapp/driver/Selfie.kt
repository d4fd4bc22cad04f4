/*
 * Runs selfieMine inside quiet; a null can still come from selfieMine's empty-reply case.
 */
package website.orderapp.driver

import website.orderapp.core.SelfieState
import website.orderapp.core.quiet
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max
import kotlin.math.min
import website.orderapp.core.ui.GhostButton
import website.orderapp.core.ui.LocalSnackbar
import website.orderapp.core.ui.PrimaryButton

suspend fun selfie(): SelfieState? = quiet { selfieMine() }

/*
 * Lets a driver take a selfie, preferring an in-app front-camera dialog and falling back to the
 * system camera app. Pressing the button calls start(), which opens SelfieCamera when camera
 * permission is held or asks for it. A denial sends the system camera to a cached file through
 * FileProvider, and a confirmed shot is handed to uploadSelfie. SelfieCamera binds a CameraX
 * preview to the lifecycle and passes each capture result to onResult, whose Boolean decides
 * whether the dialog stays open. jpeg64 and prepare turn bitmaps and photo files into compact JPEG
 * data.
 */
internal const val FRAMES = 8
internal const val FRAME_GAP_MS = 180L

@Composable
fun SelfieCard(state: SelfieState, onTaken: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val messenger = LocalSnackbar.current
    val showCamera = remember { mutableStateOf(false) }
    // remember has no key, so this keeps the first state.note even if a new state arrives. After
    // that it changes only when the camera dialog reports a result that is still required.
    val rejection = remember { mutableStateOf(state.note) }

    // Target file for the system camera app, used when the in-app camera
    // cannot be shown.
    val capturePath = remember {
        // mkdirs makes sure the cache subfolder exists before the camera app writes into it. The
        // file name is fixed, so every fallback capture overwrites the previous one.
        val dir = File(context.cacheDir, "selfies").apply { mkdirs() }
        File(dir, "selfie.jpg")
    }
    val captureUri = remember {
        // getUriForFile needs a provider registered under this authority whose paths cover the
        // selfies cache folder; otherwise it throws.
        FileProvider.getUriForFile(
            context,
            "${context.packageName}.selfies",
            capturePath,
        )
    }

    val sending = remember { mutableStateOf(false) }
    // Declared before permissionLauncher because that launcher's callback refers to it.
    val fallbackLauncher = rememberLauncherForActivityResult(
        FrontCamera(),
    ) { taken ->
        if (!taken) return@rememberLauncherForActivityResult
        // Set before the coroutine starts, so the card button shows loading while the upload runs.
        // The same state is passed to uploadSelfie along with the file.
        sending.value = true
        scope.launch {
            uploadSelfie(capturePath, messenger, onTaken, sending)
        }
    }

    val permissionLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            if (granted) showCamera.value = true
            else fallbackLauncher.launch(captureUri)
        }

    fun start() {
        val granted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) showCamera.value = true
        else permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    OutlinedCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(Icons.Filled.PhotoCamera, contentDescription = null)
                Text(
                    text = "A quick selfie before you work",
                    fontWeight = FontWeight.Bold,
                )
            }
            // Copied into a local val so the null check smart-casts for the string template below.
            val rejected = rejection.value
            if (rejected != null) {
                Text(
                    "Your last selfie was not accepted: $rejected.",
                )
            }
            // The wording depends on state.automatic, which decides whether an automatic check is
            // named in addition to staff review.
            Text(
                "It shows this account is being used by you, and nobody " +
                    "else. It is compared with your profile picture by " +
                    (if (state.automatic) {
                        "Smile ID, our identity-verification provider, and " +
                            "by our staff. "
                    } else {
                        "our staff. "
                    }) +
                    "Face the camera in good light, without sunglasses, a " +
                    "cap or a helmet.",
            )
            PrimaryButton(
                label = "Take the selfie",
                icon = Icons.Filled.PhotoCamera,
                loading = sending.value,
                onClick = { start() },
            )
        }
    }

    if (showCamera.value) {
        SelfieCamera(
            onDismiss = { showCamera.value = false },
            // False keeps the camera open and shows the reason; true closes it.
            onResult = { state ->
                if (state.required) {
                    // The dialog stays open and displays this note through its rejection
                    // parameter, so the driver can retry straight away.
                    rejection.value = state.note
                    false
                } else {
                    showCamera.value = false
                    // The callback returns at once and does not wait for this message. Closing the
                    // dialog and calling onTaken happen in the same pass.
                    scope.launch { selfieSavedSnackbar(messenger, state) }
                    onTaken()
                    true
                }
            },
            rejection = rejection.value,
        )
    }
}

@Composable
private fun SelfieCamera(
    onDismiss: () -> Unit,
    onResult: (SelfieState) -> Boolean,
    rejection: String?,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Non-null means the camera could not be opened.
    val cameraError = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    // The view is remembered so recompositions keep the same preview, which the camera binding
    // below targets. COMPATIBLE mode uses a TextureView, which follows Compose clipping such as
    // the rounded corners.
    val previewView = remember {
        PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }

    // The Unit key means the camera is bound once each time the dialog enters composition and
    // released by onDispose when it leaves.
    DisposableEffect(Unit) {
        val providerFuture = ProcessCameraProvider.getInstance(context)
        val bind = Runnable {
            // This runs as the future's listener, so the future has already completed and get()
            // does not block.
            val provider = providerFuture.get()
            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(previewView.surfaceProvider)
            }
            runCatching {
                // unbindAll clears any earlier use cases so the front camera can be bound again.
                // If binding fails, only a message is shown and the dialog stays usable for
                // dismissal.
                provider.unbindAll()
                provider.bindToLifecycle(
                    lifecycleOwner,
                    CameraSelector.DEFAULT_FRONT_CAMERA,
                    preview,
                )
            }.onFailure {
                cameraError.value = "The front camera could not be opened."
            }
        }
        providerFuture.addListener(bind, ContextCompat.getMainExecutor(context))
        CameraUnbindOnDispose(this, providerFuture)
    }

    // While a capture is running, tapping outside or pressing back does nothing.
    Dialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            shape = RoundedCornerShape(16.dp),
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("A quick selfie", fontWeight = FontWeight.Bold)
                // 3:4 portrait preview.
                AndroidView(
                    factory = { previewView },
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(3f / 4f)
                        .clip(RoundedCornerShape(12.dp)),
                )
                // A camera error takes priority over a rejection note, because no retry can
                // succeed without a preview.
                val note = when {
                    cameraError.value != null -> cameraError.value
                    rejection != null -> "That did not work: $rejection."
                    else -> null
                }
                if (note != null) Text(note)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    GhostButton("Not now", Icons.Filled.Close, !busy.value, onClick = onDismiss)
                    PrimaryButton(
                        label = "Take the selfie",
                        icon = Icons.Filled.PhotoCamera,
                        loading = busy.value,
                    ) {
                        // Set before launching so dismissal is blocked from the moment of the
                        // press. selfieCaptureAndUpload receives busy and cameraError so it can
                        // update them from the coroutine.
                        busy.value = true
                        scope.launch { selfieCaptureAndUpload(previewView, onResult, cameraError, busy) }
                    }
                }
            }
        }
    }
}

// Encodes a frame as a mirrored JPEG, scaled down to at most `width` pixels
// wide, in Base64 without line breaks.
internal fun jpeg64(shown: Bitmap, width: Int): String {
    // The scale is capped at 1 so small frames are never enlarged. For example, a 1080-wide frame
    // with width 480 gives scale 0.444 and a 480-wide output, while a 320-wide frame stays at
    // scale 1.
    val scale = min(1f, width.toFloat() / shown.width)
    val matrix = Matrix().apply {
        // The negative x factor mirrors the frame horizontally as it scales it, and createBitmap
        // fits the flipped result back into positive coordinates.
        postScale(-scale, scale)
    }
    val frame = Bitmap.createBitmap(
        shown,
        0,
        0,
        shown.width,
        shown.height,
        matrix,
        true,
    )
    val jpeg = ByteArrayOutputStream().use { out ->
        frame.compress(Bitmap.CompressFormat.JPEG, 85, out)
        out.toByteArray()
    }
    // NO_WRAP keeps the whole string on a single line.
    return Base64.encodeToString(jpeg, Base64.NO_WRAP)
}

// Decodes the photo downsampled, turns it upright by its EXIF orientation
// and re-encodes it as JPEG. Null when the file is missing, empty or
// cannot be decoded.
internal fun prepare(file: File): ByteArray? {
    if (!file.isFile || file.length() == 0L) return null
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // With inJustDecodeBounds this call fills only outWidth and outHeight without allocating
    // pixels. For an unreadable file both stay -1, so the sample stays at 1 and the full decode
    // below returns null.
    BitmapFactory.decodeFile(file.path, bounds)
    var sample = 1
    // The sample doubles only while the next halving still leaves the longest side at 1600 or
    // more. A 4000x3000 photo gets sample 2 (decoding about 2000x1500). A 3000x2250 photo stays at
    // sample 1, because 3000/2 = 1500 is below 1600.
    while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1600) {
        sample *= 2
    }
    val raw = BitmapFactory.decodeFile(
        file.path,
        BitmapFactory.Options().apply { inSampleSize = sample },
    ) ?: return null
    val degrees = when (
        runCatching {
            ExifInterface(file.path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
    ) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> 0f
    }
    // When no rotation is needed the decoded bitmap is reused, avoiding a second full-size copy.
    val upright = if (degrees == 0f) {
        raw
    } else {
        val matrix = Matrix().apply {
            postRotate(degrees)
        }
        Bitmap.createBitmap(
            raw,
            0,
            0,
            raw.width,
            raw.height,
            matrix,
            true,
        )
    }
    // The result is a fresh JPEG, so the file's original EXIF data is not carried over. The
    // image's pixels are already upright.
    return ByteArrayOutputStream().use { out ->
        upright.compress(Bitmap.CompressFormat.JPEG, 88, out)
        out.toByteArray()
    }
}

// The camera app's picture into the given Uri, asking for the front camera through the extras
// camera apps read; answers whether a picture was taken.
private class FrontCamera : ActivityResultContracts.TakePicture() {
    override fun createIntent(context: Context, input: Uri): Intent =
        super.createIntent(context, input)
            .putExtra("android.intent.extras.CAMERA_FACING", 1)
            .putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
            .putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
}
