/*
 * Records SyncAttemptEntity rows in sync_attempts, replacing any row whose key conflicts. Writing
 * an entity again with the same key therefore updates it in place rather than adding a second row.
 */
package pt.liga.iptv.persistence

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class SyncAttemptInsertAdapter : EntityInsertAdapter<SyncAttemptEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `sync_attempts` (`id`,`sourceId`,`startedAt`,`finishedAt`,`status`,`phase`,`versionCode`,`buildId`,`details`) VALUES (?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SyncAttemptEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.sourceId)
    statement.bindLong(3, entity.startedAt)
    statement.bindLong(4, entity.finishedAt)
    statement.bindText(5, entity.status)
    statement.bindText(6, entity.phase)
    // versionCode widens from Int to a 64-bit integer, while startedAt and finishedAt are bound
    // unchanged.
    statement.bindLong(7, entity.versionCode.toLong())
    statement.bindText(8, entity.buildId)
    statement.bindText(9, entity.details)
  }
}
