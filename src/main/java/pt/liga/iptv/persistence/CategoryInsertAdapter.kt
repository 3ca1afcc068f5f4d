/*
 * Inserts CategoryEntity rows into the categories table, binding the five fields in column order
 * and storing adult as 1 or 0.
 */
package pt.liga.iptv.persistence

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class CategoryInsertAdapter : EntityInsertAdapter<CategoryEntity>() {
  /**
   * OR IGNORE keeps the existing row on a key conflict, so a duplicate is skipped without error
   * and its new values are not written.
   */
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `categories` (`generation`,`id`,`name`,`ordinal`,`adult`) VALUES (?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: CategoryEntity) {
    statement.bindText(1, entity.generation)
    statement.bindText(2, entity.id)
    statement.bindText(3, entity.name)
    statement.bindLong(4, entity.ordinal.toLong())
    statement.bindLong(5, if (entity.adult) 1L else 0L)
  }
}
