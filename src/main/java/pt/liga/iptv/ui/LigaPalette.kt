package pt.liga.iptv.ui

import androidx.compose.ui.graphics.Color

/**
 * Values are ARGB hex with alpha FF, so every colour is fully opaque; Background and Navigation
 * are both black.
 */
object LigaPalette {
    val Background = Color(0xFF000000)
    val Navigation = Color(0xFF000000)
    val Surface = Color(0xFF11181C)
    val FocusedSurface = Color(0xFF1D292D)
    val Accent = Color(0xFF35D9B3)
    val OnAccent = Color(0xFF001D17)
    val Text = Color(0xFFE8F1F0)
    val MutedText = Color(0xFF94A3A8)
    val Divider = Color(0xFF2B3C40)
    val Error = Color(0xFFFF7D86)
    val Online = Color(0xFF35D978)
    val Warning = Color(0xFFE5B85C)
}
