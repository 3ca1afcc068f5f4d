/*
 * Upserts PortalCategoryEntity rows into portal_categories, binding the fifteen fields to
 * placeholders 1 to 15 in column order. The Int counters nextPage, received, total and
 * fallbackCount widen to 64-bit integers, and the complete and fallbackComplete flags become 1 or
 * 0.
 */
package pt.liga.iptv.persistence

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class PortalCategoryInsertAdapter : EntityInsertAdapter<PortalCategoryEntity>() {
  /**
   * On a key conflict, REPLACE removes the old row and inserts this one, so every stored field,
   * including the fallback fields, takes the entity's value.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `portal_categories` (`sourceId`,`module`,`categoryId`,`remoteId`,`generation`,`nextPage`,`received`,`total`,`complete`,`lastDigest`,`error`,`revision`,`fallbackGeneration`,`fallbackCount`,`fallbackComplete`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: PortalCategoryEntity) {
    statement.bindText(1, entity.sourceId)
    statement.bindText(2, entity.module)
    statement.bindText(3, entity.categoryId)
    statement.bindText(4, entity.remoteId)
    statement.bindText(5, entity.generation)
    statement.bindLong(6, entity.nextPage.toLong())
    statement.bindLong(7, entity.received.toLong())
    statement.bindLong(8, entity.total.toLong())
    // true binds 1 and false binds 0, the same encoding used for fallbackComplete below.
    statement.bindLong(9, if (entity.complete) 1L else 0L)
    statement.bindText(10, entity.lastDigest)
    statement.bindText(11, entity.error)
    statement.bindText(12, entity.revision)
    statement.bindText(13, entity.fallbackGeneration)
    statement.bindLong(14, entity.fallbackCount.toLong())
    statement.bindLong(15, if (entity.fallbackComplete) 1L else 0L)
  }
}
