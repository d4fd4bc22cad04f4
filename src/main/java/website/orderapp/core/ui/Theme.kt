/*
 * Supplies the app's Material 3 theme, built from two greyscale colour schemes drawn only from the
 * Zinc shades plus white. The theme picks between them from the system dark-mode setting. Only the
 * colour scheme is overridden, so typography and shapes keep the MaterialTheme defaults.
 */
package website.orderapp.core.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Even the error roles use Zinc shades, so errors differ from other content by contrast alone,
 * never by hue.
 */
private val Light = lightColorScheme(
    primary = Zinc.Z900,
    onPrimary = Color.White,
    primaryContainer = Zinc.Z200,
    onPrimaryContainer = Zinc.Z900,
    secondary = Zinc.Z700,
    onSecondary = Color.White,
    secondaryContainer = Zinc.Z100,
    onSecondaryContainer = Zinc.Z900,
    tertiary = Zinc.Z600,
    onTertiary = Color.White,
    background = Zinc.Z50,
    onBackground = Zinc.Z900,
    surface = Color.White,
    onSurface = Zinc.Z900,
    surfaceVariant = Zinc.Z100,
    onSurfaceVariant = Zinc.Z600,
    outline = Zinc.Z300,
    outlineVariant = Zinc.Z200,
    error = Zinc.Z950,
    onError = Color.White,
    errorContainer = Zinc.Z200,
    onErrorContainer = Zinc.Z950,
    surfaceContainerLow = Zinc.Z50,
    surfaceContainer = Zinc.Z100,
    surfaceContainerHigh = Zinc.Z200,
)

/**
 * This mirrors Light with the shade ramp flipped: primary goes from Z900 to Z100, and background
 * goes from Z50 to Z950. White is never used here, so onPrimary and surface also take Zinc shades.
 */
private val Dark = darkColorScheme(
    primary = Zinc.Z100,
    onPrimary = Zinc.Z950,
    primaryContainer = Zinc.Z700,
    onPrimaryContainer = Zinc.Z50,
    secondary = Zinc.Z300,
    onSecondary = Zinc.Z950,
    secondaryContainer = Zinc.Z800,
    onSecondaryContainer = Zinc.Z100,
    tertiary = Zinc.Z400,
    onTertiary = Zinc.Z950,
    background = Zinc.Z950,
    onBackground = Zinc.Z100,
    surface = Zinc.Z900,
    onSurface = Zinc.Z100,
    surfaceVariant = Zinc.Z800,
    onSurfaceVariant = Zinc.Z400,
    outline = Zinc.Z700,
    outlineVariant = Zinc.Z800,
    error = Zinc.Z50,
    onError = Zinc.Z950,
    errorContainer = Zinc.Z700,
    onErrorContainer = Zinc.Z50,
    surfaceContainerLow = Zinc.Z950,
    surfaceContainer = Zinc.Z900,
    surfaceContainerHigh = Zinc.Z800,
)

@Composable
fun OrderAppTheme(content: @Composable () -> Unit) {
    // The scheme is chosen anew each time this composes, following the system setting.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) Dark else Light,
        content = content,
    )
}
