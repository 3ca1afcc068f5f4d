package pt.liga.iptv.ui.v2

/**
 * Resolved V2 page dimensions for phones in landscape, phones in portrait, and compact tablets.
 */
internal data class TouchChannelSizing(
    val landscapePhone: Boolean,
    val compactTablet: Boolean,
    val bottomBarDp: Int,
    val headerDp: Int,
    val categoryRailDp: Int,
    val channelMinWidthDp: Int,
    val channelMinHeightDp: Int,
    val gutterDp: Int,
    val logoWidthDp: Int,
    val logoHeightDp: Int,
)
