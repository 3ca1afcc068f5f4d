/*
 * Upserts SeriesMetadataEntity rows into series_metadata, binding the ten fields to placeholders 1
 * to 10 in column order. state is stored as text, and the episodes, seasons and playable counts
 * widen from Int to 64-bit integers.
 */
package pt.liga.iptv.persistence

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class SeriesMetadataInsertAdapter : EntityInsertAdapter<SeriesMetadataEntity>() {
  /**
   * REPLACE overwrites the whole stored row on a key conflict, so fields such as error are not
   * carried over from the previous row.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `series_metadata` (`sourceId`,`seriesId`,`titleGeneration`,`revision`,`state`,`generation`,`episodes`,`seasons`,`playable`,`error`) VALUES (?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SeriesMetadataEntity) {
    statement.bindText(1, entity.sourceId)
    statement.bindText(2, entity.seriesId)
    statement.bindText(3, entity.titleGeneration)
    statement.bindText(4, entity.revision)
    statement.bindText(5, entity.state)
    statement.bindText(6, entity.generation)
    statement.bindLong(7, entity.episodes.toLong())
    statement.bindLong(8, entity.seasons.toLong())
    statement.bindLong(9, entity.playable.toLong())
    statement.bindText(10, entity.error)
  }
}
