/*
 * Colour constants in ARGB hex for a dark theme: black background and navigation, a teal accent
 * with a dark colour for content on it, and status colours for online, warning and error.
 */
package pt.liga.iptv.ui

import androidx.compose.ui.graphics.Color

object LigaPalette {
    val background = Color(0xFF000000)
    val navigation = Color(0xFF000000)
    val surface = Color(0xFF11181C)
    val focusedSurface = Color(0xFF1D292D)
    val accent = Color(0xFF35D9B3)
    val onAccent = Color(0xFF001D17)
    val text = Color(0xFFE8F1F0)
    val mutedText = Color(0xFF94A3A8)
    val divider = Color(0xFF2B3C40)
    val error = Color(0xFFFF7D86)
    val online = Color(0xFF35D978)
    val warning = Color(0xFFE5B85C)
    /**
     * Focus is the same value as accent, so changing the accent also changes focus highlighting.
     */
    val focus = accent
}
