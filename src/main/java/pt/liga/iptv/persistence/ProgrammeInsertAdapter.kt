/*
 * Upserts ProgrammeEntity rows into programmes. startsAt and endsAt are bound unchanged as 64-bit
 * integers, and the text fields are bound as given.
 */
package pt.liga.iptv.persistence

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class ProgrammeInsertAdapter : EntityInsertAdapter<ProgrammeEntity>() {
  /**
   * REPLACE lets the same key be written twice, with the later insert's row winning in full.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `programmes` (`generation`,`channelId`,`startsAt`,`endsAt`,`title`,`description`) VALUES (?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ProgrammeEntity) {
    statement.bindText(1, entity.generation)
    statement.bindText(2, entity.channelId)
    statement.bindLong(3, entity.startsAt)
    statement.bindLong(4, entity.endsAt)
    statement.bindText(5, entity.title)
    statement.bindText(6, entity.description)
  }
}
