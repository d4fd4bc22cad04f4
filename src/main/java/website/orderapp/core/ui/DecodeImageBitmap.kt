/*
 * Turns raw image bytes into a Compose bitmap, folding null input, undecodable data and any thrown
 * exception into a null result.
 */
package website.orderapp.core.ui

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Decode image bytes into an [ImageBitmap], or null when there are no bytes or
 * they are not a decodable image.
 */
internal fun decodeImageBitmap(bytes: ByteArray?): ImageBitmap? {
    if (bytes == null) return null
    return runCatching {
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@runCatching null
        bmp.asImageBitmap()
    }.getOrNull()
}
