/*
 * Holds backed-up preference values: lastSource, hideAdult, resumePlayback and defaultEpgUrl.
 */
package pt.liga.iptv.backup

data class BackupPreferencesV1(
    val lastSource: String,
    val hideAdult: Boolean,
    val resumePlayback: Boolean,
    val defaultEpgUrl: String
)
