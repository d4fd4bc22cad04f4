/*
 * Turns raw downloaded bytes into a Compose ImageBitmap that the screen can draw.
 */
package website.orderapp.driver

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * A downloaded photo as something the screen can draw, or null when the
 * bytes are missing or cannot be decoded as an image.
 */
internal fun decodeHotImage(bytes: ByteArray?): ImageBitmap? {
    if (bytes == null) return null
    return try {
        // A null from decodeByteArray and any Throwable it raises both end as null, so callers see
        // only one failure outcome.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    } catch (_: Throwable) {
        null
    }
}
