/*
 * Inserts ContentEntity rows into the contents table, binding the eighteen fields to placeholders
 * 1 to 18 in the same order as the column list. ordinal, season and episode widen from Int to
 * 64-bit integers, and adult becomes 1 or 0.
 */
package pt.liga.iptv.persistence

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class ContentInsertAdapter : EntityInsertAdapter<ContentEntity>() {
  /**
   * OR ABORT makes a constraint conflict raise an error and back out this statement's changes,
   * instead of replacing or skipping the row.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `contents` (`generation`,`id`,`sourceId`,`providerId`,`categoryId`,`name`,`searchName`,`kind`,`ordinal`,`encryptedPlayback`,`epgId`,`description`,`parentKey`,`season`,`episode`,`seasonKey`,`stalkerOrigin`,`adult`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ContentEntity) {
    // Each index must match the column's position in the query, so moving a column without
    // renumbering here would store values in the wrong columns.
    statement.bindText(1, entity.generation)
    statement.bindText(2, entity.id)
    statement.bindText(3, entity.sourceId)
    statement.bindText(4, entity.providerId)
    statement.bindText(5, entity.categoryId)
    statement.bindText(6, entity.name)
    statement.bindText(7, entity.searchName)
    statement.bindText(8, entity.kind)
    statement.bindLong(9, entity.ordinal.toLong())
    statement.bindText(10, entity.encryptedPlayback)
    statement.bindText(11, entity.epgId)
    statement.bindText(12, entity.description)
    statement.bindText(13, entity.parentKey)
    statement.bindLong(14, entity.season.toLong())
    statement.bindLong(15, entity.episode.toLong())
    statement.bindText(16, entity.seasonKey)
    statement.bindText(17, entity.stalkerOrigin)
    statement.bindLong(18, if (entity.adult) 1L else 0L)
  }
}
