package pt.liga.iptv.persistence

/**
 * One row per source and content: favourite flag, last time played and resume position. A new
 * row is no favourite, never played, at position 0.
 */
data class ActivityEntity(
    val sourceId: String,
    val contentId: String,
    val favourite: Boolean = false,
    val lastPlayed: Long = 0L,
    val positionMs: Long = 0L,
)
