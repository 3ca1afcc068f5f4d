/*
 * Room row recording one series' metadata state per source; episode, season and playable counts
 * default to zero, and the generation and error texts default to empty.
 */
package pt.liga.iptv.persistence

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Keyed on source and series together, so each pair has at most one row; SQL must use column names
 * such as metadata_revision and imported_generation, not the property names.
 */
@Entity(tableName = "series_metadata", primaryKeys = ["source_id", "series_id"])
data class SeriesMetadataEntity(
    @ColumnInfo(name = "source_id") val sourceId: String,
    @ColumnInfo(name = "series_id") val seriesId: String,
    @ColumnInfo(name = "title_generation") val titleGeneration: String,
    @ColumnInfo(name = "metadata_revision") val revision: String,
    val state: String,
    @ColumnInfo(name = "imported_generation") val generation: String = "",
    val episodes: Int = 0,
    val seasons: Int = 0,
    val playable: Int = 0,
    val error: String = "",
)
