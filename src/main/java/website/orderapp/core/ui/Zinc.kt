/*
 * Holds one fixed scale of Compose colors as named constants, keyed by step number, so UI code
 * draws from a single shared palette.
 */
package website.orderapp.core.ui

import androidx.compose.ui.graphics.Color

/**
 * Zinc color scale.
 */
object Zinc {
    /**
     * Each step is an immutable Compose Color built from a packed ARGB literal and created once,
     * when the object is first accessed.
     */
    val Z50 = Color(0xFFFAFAFA)
    val Z100 = Color(0xFFF4F4F5)
    val Z200 = Color(0xFFE4E4E7)
    val Z300 = Color(0xFFD4D4D8)
    val Z400 = Color(0xFFA1A1AA)
    val Z500 = Color(0xFF71717A)
    val Z600 = Color(0xFF52525B)
    val Z700 = Color(0xFF3F3F46)
    val Z800 = Color(0xFF27272A)
    val Z900 = Color(0xFF18181B)
    val Z950 = Color(0xFF09090B)
}
