/*
 * Turns optional photo bytes into a Compose bitmap on the Default dispatcher, with every failure
 * path ending as null.
 */
package website.orderapp.core.ui

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes the driver's profile photo bytes into an [ImageBitmap], or null if there is none or the
 * bytes will not decode. Off the main thread, never crashing.
 */
suspend fun decodeDriverPhoto(bytes: ByteArray?): ImageBitmap? = withContext(Dispatchers.Default) {
    if (bytes == null) {
        null
    } else {
        // decodeByteArray returns null for data it cannot read, and runCatching turns any thrown
        // Throwable into null as well.
        runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }.getOrNull()
    }
}
