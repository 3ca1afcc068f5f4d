/*
 * Stores when diagnostics were cleared for a source, replacing any row whose key conflicts. The
 * clearedAt value is bound as a 64-bit integer unchanged.
 */
package pt.liga.iptv.persistence

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class DiagnosticClearInsertAdapter : EntityInsertAdapter<DiagnosticClearEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `diagnostic_clears` (`sourceId`,`clearedAt`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: DiagnosticClearEntity) {
    statement.bindText(1, entity.sourceId)
    statement.bindLong(2, entity.clearedAt)
  }
}
