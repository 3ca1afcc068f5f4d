/*
 * Holds one immutable snapshot of an update: its phase, offered version and notes, download
 * progress, current step timing and attempt count.
 */
package pt.liga.iptv.update

/**
 * Every field has a default, so a no-argument construction gives the "idle" phase with zero counts
 * and empty text.
 */
data class LigaUpdateState(
    val phase: String = "idle",
    val versionCode: Long = 0L,
    val versionName: String = "",
    val notes: String = "",
    val percent: Int = 0,
    val message: String = "",
    val receivedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val step: String = "",
    val stepStartedMs: Long = 0L,
    val startedMs: Long = 0L,
    val attempt: Int = 0,
)
