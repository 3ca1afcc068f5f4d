/*
 * Holds sync progress for a source and module: items received and bytes.
 */
package pt.liga.iptv.repository

data class SyncStatus(
    val source: String,
    val module: String,
    val received: Int,
    val bytes: Long = 0,
)
