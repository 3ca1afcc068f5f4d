/*
 * Room row describing one configured source by name and protocol, with its settings held as a
 * string in the encrypted_config column.
 */
package pt.liga.iptv.persistence

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The property ordinal maps to the user_order column, so queries must name user_order.
 */
@Entity(tableName = "sources")
data class SourceEntity(
    @PrimaryKey val id: String,
    val name: String,
    val protocol: String,
    @ColumnInfo(name = "encrypted_config") val encryptedConfig: String,
    @ColumnInfo(name = "user_order") val ordinal: Long,
    @ColumnInfo(name = "configuration_revision") val configurationRevision: String = "",
)
