/*
 * Room row logging one sync run for a source, stamped with the version code and build id it ran
 * under.
 */
package pt.liga.iptv.persistence

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A row built with only the required fields starts with status RUNNING, phase inicio and
 * finishedAt 0.
 */
@Entity(tableName = "sync_attempts")
data class SyncAttemptEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "source_id") val sourceId: String,
    @ColumnInfo(name = "started_at") val startedAt: Long,
    @ColumnInfo(name = "finished_at") val finishedAt: Long = 0L,
    val status: String = "RUNNING",
    val phase: String = "inicio",
    @ColumnInfo(name = "version_code") val versionCode: Int,
    @ColumnInfo(name = "build_id") val buildId: String,
    val details: String = "",
)
