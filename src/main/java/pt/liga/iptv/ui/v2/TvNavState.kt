package pt.liga.iptv.ui.v2

/**
 * Remembers the last-focused channel key and the first-channel scroll index.
 *
 * UI-heuristic state only — process-local, never persisted.
 */
object TvNavState {
    /**
     * Held in memory only, so both reset when the process restarts.
     */
    var focusedChannelKey: String? = null
    var firstChannelIndex: Int = 0
}
