/*
 * Room row of state per source and module, one row per pair, defaulting to empty strings and
 * zeros.
 */
package pt.liga.iptv.persistence

import androidx.room.Entity

@Entity(tableName = "feed_state", primaryKeys = ["sourceId", "module"])
data class FeedEntity(
    val sourceId: String,
    val module: String,
    val generation: String = "",
    val updatedAt: Long = 0L,
    val itemCount: Int = 0,
    val error: String = "",
)
