/*
 * Tracks whether playback should run. playWhenReady needs both the lifecycle flag and the user's
 * manual choice. select resets that choice, the remembered position and the end correction only
 * when the id changes. restartFinishedResume allows one restart per selection.
 */
package pt.liga.iptv.providers

/**
 * Intenção explícita de reprodução do utilizador, mantida à parte do estado
 * do player.
 */
class PlaybackIntent(active: Boolean) {
    var active: Boolean = active
        private set
    var wanted: Boolean = true
        private set
    var position: Long = -1L
        private set
    private var identity = ""
    private var correctedEnd = false

    val playWhenReady: Boolean get() = active && wanted
    fun rememberPosition(value: Long) { position = value.coerceAtLeast(0L) }

    fun select(id: String) {
        if (identity != id) {
            identity = id
            wanted = true
            correctedEnd = false
            position = -1L
        }
    }

    fun lifecycle(started: Boolean) { active = started }
    fun manual(play: Boolean) { wanted = play }

    fun restartFinishedResume(resume: Long, position: Long, duration: Long, ended: Boolean): Boolean {
        if (correctedEnd || resume <= 0L) return false
        // The window is the smaller of 2000 or a twentieth of the duration: with duration 30000 it
        // is 1500, so position 28500 counts.
        val nearEnd = duration > 0L && position >= duration - minOf(2_000L, duration / 20)
        if (!ended && !nearEnd) return false
        correctedEnd = true
        return true
    }
}
