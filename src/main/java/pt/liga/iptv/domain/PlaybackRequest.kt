/*
 * Playable url with request headers, plus an optional poster and StalkerInfo.
 */
package pt.liga.iptv.domain

data class PlaybackRequest(
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val poster: String? = null,
    val stalker: StalkerInfo? = null,
)
