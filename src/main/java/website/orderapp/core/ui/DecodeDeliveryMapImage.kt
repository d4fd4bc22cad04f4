/*
 * Decodes on the Default dispatcher and turns absent bytes, unreadable data or a thrown error into
 * a null result.
 */
package website.orderapp.core.ui

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes delivery-map image bytes into an [ImageBitmap], or null if the bytes are
 * missing or undecodable. Off the main thread, never crashing.
 */
suspend fun decodeDeliveryMapImage(bytes: ByteArray?): ImageBitmap? = withContext(Dispatchers.Default) {
    if (bytes == null) {
        null
    } else {
        // decodeByteArray returns null for data it cannot read, and runCatching turns any thrown
        // Throwable into null as well.
        runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }.getOrNull()
    }
}
