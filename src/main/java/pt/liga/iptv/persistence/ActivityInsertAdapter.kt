/*
 * Writes ActivityEntity rows into the activity table, replacing any row whose key conflicts, and
 * stores the favourite flag as 1 or 0.
 */
package pt.liga.iptv.persistence

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class ActivityInsertAdapter : EntityInsertAdapter<ActivityEntity>() {
  /**
   * OR REPLACE deletes the conflicting row before inserting, so every column is overwritten with
   * the entity's value.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `activity` (`sourceId`,`contentId`,`favourite`,`lastPlayed`,`positionMs`) VALUES (?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ActivityEntity) {
    statement.bindText(1, entity.sourceId)
    statement.bindText(2, entity.contentId)
    statement.bindLong(3, if (entity.favourite) 1L else 0L)
    statement.bindLong(4, entity.lastPlayed)
    statement.bindLong(5, entity.positionMs)
  }
}
