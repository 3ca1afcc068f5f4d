/*
 * Room row recording when each source was cleared, with at most one row per source.
 */
package pt.liga.iptv.persistence

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "diagnostic_clears")
data class DiagnosticClearEntity(
    @PrimaryKey val sourceId: String,
    val clearedAt: Long,
)
