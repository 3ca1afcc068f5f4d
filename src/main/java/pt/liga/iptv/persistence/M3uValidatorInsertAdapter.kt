/*
 * Writes M3uValidatorEntity rows into m3u_validators, replacing any row whose key conflicts. All
 * three fields are bound as text, with encryptedMetadata stored exactly as the entity holds it.
 */
package pt.liga.iptv.persistence

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class M3uValidatorInsertAdapter : EntityInsertAdapter<M3uValidatorEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `m3u_validators` (`sourceId`,`revision`,`encryptedMetadata`) VALUES (?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: M3uValidatorEntity) {
    statement.bindText(1, entity.sourceId)
    statement.bindText(2, entity.revision)
    statement.bindText(3, entity.encryptedMetadata)
  }
}
