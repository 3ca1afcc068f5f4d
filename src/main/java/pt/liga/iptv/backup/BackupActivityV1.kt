/*
 * Holds one playback-activity record for a single source and content item.
 */
package pt.liga.iptv.backup

data class BackupActivityV1(
    val sourceId: String,
    val contentId: String,
    val favourite: Boolean,
    val lastPlayed: Long,
    val positionMs: Long
)
