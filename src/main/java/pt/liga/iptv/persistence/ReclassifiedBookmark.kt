package pt.liga.iptv.persistence

/**
 * The activity of a one-episode series, carried over to the content id it now has.
 */
data class ReclassifiedBookmark(
    val contentId: String,
    val favourite: Boolean,
    val lastPlayed: Long,
    val positionMs: Long,
)
