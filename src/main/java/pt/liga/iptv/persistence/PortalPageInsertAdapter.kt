/*
 * Inserts PortalPageEntity rows into portal_pages, with page and items widened from Int to 64-bit
 * integers.
 */
package pt.liga.iptv.persistence

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class PortalPageInsertAdapter : EntityInsertAdapter<PortalPageEntity>() {
  /**
   * OR ABORT makes a duplicate key fail with an error and back out this statement's changes rather
   * than overwrite the stored page.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `portal_pages` (`generation`,`page`,`digest`,`items`) VALUES (?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: PortalPageEntity) {
    statement.bindText(1, entity.generation)
    statement.bindLong(2, entity.page.toLong())
    statement.bindText(3, entity.digest)
    statement.bindLong(4, entity.items.toLong())
  }
}
