/*
 * Holds one backup's schema version, creation time, sources, activity and preferences.
 */
package pt.liga.iptv.backup

data class BackupPayloadV1(
    val schemaVersion: Int,
    val createdAtMs: Long,
    val sources: List<BackupSourceV1>,
    val activity: List<BackupActivityV1>,
    val preferences: BackupPreferencesV1
)
