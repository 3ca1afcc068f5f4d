package pt.liga.iptv.repository

/**
 * One image to load: its URL and the request headers the source needs for it.
 */
data class ArtworkRequest(
    val url: String,
    val headers: Map<String, String> = emptyMap(),
)
