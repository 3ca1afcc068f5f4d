package pt.liga.iptv.ui.v2

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pt.liga.iptv.ui.LigaPalette

/**
 * Colors alias LigaPalette, so palette changes also reach v2 screens; spacing, shape, motion and
 * the type scale are defined only here.
 */
object LigaDesign {
    val Ink = LigaPalette.background
    val Panel = LigaPalette.surface
    val Raised = LigaPalette.focusedSurface
    val Mint = LigaPalette.accent
    val Text = LigaPalette.text
    val Muted = LigaPalette.mutedText
    val Line = LigaPalette.divider
    val Error = LigaPalette.error
    val Space = 8.dp
    val Gutter = 28.dp
    val CardShape = RoundedCornerShape(16.dp)
    /**
     * Milliseconds, kept as a compile-time Int so it can be passed straight in as an animation
     * duration.
     */
    const val MotionMs = 140

    /**
     * Negative tracking and a line height close to the font size keep large display text compact.
     */
    val Display = TextStyle(
        fontSize = 38.sp,
        fontWeight = FontWeight.Light,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = (-1).sp,
        lineHeight = 41.sp,
    )
    val Heading = TextStyle(
        fontSize = 22.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = (-0.3).sp,
        lineHeight = 28.sp,
    )
    val Body = TextStyle(
        fontSize = 15.sp,
        lineHeight = 21.sp,
    )
    val Caption = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.15.sp,
        lineHeight = 17.sp,
    )
}
