/*
 * Per-action counters summed by StalkerMetrics.merge; lastPage starts at -1, and codes counts
 * responses per status code.
 */
package pt.liga.iptv.providers

data class StalkerOperation(
    var requests: Int = 0,
    var responseMs: Long = 0,
    var rows: Int = 0,
    var pages: Int = 0,
    var lastPage: Int = -1,
    var repeats: Int = 0,
    var waits: Int = 0,
    var waitMs: Long = 0,
    var lastHttp: Int = 0,
    val codes: MutableMap<Int, Int> = linkedMapOf(),
)
