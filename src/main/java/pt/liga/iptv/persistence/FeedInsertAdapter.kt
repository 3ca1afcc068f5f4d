/*
 * Upserts FeedEntity rows into the feeds table. The six fields are bound in column order, with
 * itemCount widened from Int to a 64-bit integer.
 */
package pt.liga.iptv.persistence

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class FeedInsertAdapter : EntityInsertAdapter<FeedEntity>() {
  /**
   * REPLACE rewrites the whole conflicting row, so a field left at its default in the entity
   * overwrites the stored value.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `feeds` (`sourceId`,`module`,`generation`,`updatedAt`,`itemCount`,`error`) VALUES (?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: FeedEntity) {
    statement.bindText(1, entity.sourceId)
    statement.bindText(2, entity.module)
    statement.bindText(3, entity.generation)
    statement.bindLong(4, entity.updatedAt)
    statement.bindLong(5, entity.itemCount.toLong())
    statement.bindText(6, entity.error)
  }
}
