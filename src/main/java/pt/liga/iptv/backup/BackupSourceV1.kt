/*
 * Holds one backed-up source: id, name, protocol, JSON configuration and ordinal.
 */
package pt.liga.iptv.backup

data class BackupSourceV1(
    val id: String,
    val name: String,
    val protocol: String,
    val configurationJson: String,
    val ordinal: Long
)
