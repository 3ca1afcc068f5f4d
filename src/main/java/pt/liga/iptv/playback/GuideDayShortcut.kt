package pt.liga.iptv.playback

/** One guide day shortcut with the archive offset it opens. */
data class GuideDayShortcut(
    val heading: String,
    val label: String,
    val archiveOffset: Int?,
)
