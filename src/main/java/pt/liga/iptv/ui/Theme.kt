/*
 * Defines the app's dark Material 3 theme from LigaPalette colours, using the accent for both
 * primary and secondary, and exposes the accent and background as top-level colours.
 */
package pt.liga.iptv.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val LigaMint: Color = LigaPalette.accent
val LigaBackground: Color = LigaPalette.background

@Composable
fun LigaTheme(content: @Composable () -> Unit) {
    val scheme = darkColorScheme(
        primary = LigaPalette.accent,
        onPrimary = LigaPalette.onAccent,
        secondary = LigaPalette.accent,
        onSecondary = LigaPalette.onAccent,
        background = LigaPalette.background,
        onBackground = LigaPalette.text,
        surface = LigaPalette.surface,
        onSurface = LigaPalette.text,
        surfaceVariant = LigaPalette.focusedSurface,
        onSurfaceVariant = LigaPalette.mutedText,
        error = LigaPalette.error,
        outline = LigaPalette.divider,
    )
    // Composables inside content read these colours through MaterialTheme.colorScheme.
    MaterialTheme(colorScheme = scheme, content = content)
}
