/*
 * Upserts SourceEntity rows into sources, replacing any conflicting row. encryptedConfig is bound
 * as text exactly as given.
 */
package pt.liga.iptv.persistence

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class SourceInsertAdapter : EntityInsertAdapter<SourceEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `sources` (`id`,`name`,`protocol`,`encryptedConfig`,`ordinal`,`configurationRevision`) VALUES (?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SourceEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.name)
    statement.bindText(3, entity.protocol)
    statement.bindText(4, entity.encryptedConfig)
    // ordinal is bound with no toLong call, unlike the Int ordinals elsewhere, because this
    // entity's ordinal is already a Long.
    statement.bindLong(5, entity.ordinal)
    statement.bindText(6, entity.configurationRevision)
  }
}
