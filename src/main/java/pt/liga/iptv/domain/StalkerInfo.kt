/*
 * Holds query, playback, season and archive details for one item; every field defaults to empty or
 * false.
 */
package pt.liga.iptv.domain

data class StalkerInfo(
    val queryType: String = "",
    val playbackType: String = "",
    val seasonKey: String = "",
    val seriesParameter: String = "",
    val inlineComplete: Boolean = false,
    val episodeKnown: Boolean = false,
    val seasonId: String = "",
    val inlineFailure: String = "",
    val archiveAvailable: Boolean = false,
)
