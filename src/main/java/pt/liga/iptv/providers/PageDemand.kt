/*
 * Decides when a paged list should fetch more rows, and which generation label to show while a
 * fallback listing is still ahead of the confirmed rows.
 */
package pt.liga.iptv.providers

internal object PageDemand {
    /**
     * Loads only when nothing blocks and the last visible index is within four of the last index
     * of the larger of count and confirmed; with 20 rows, index 15 triggers.
     */
    fun shouldLoad(
        lastVisible: Int,
        count: Int,
        complete: Boolean,
        failed: Boolean,
        confirmed: Int = count,
        fallbackComplete: Boolean = false,
        fallbackCount: Int = 0,
        paused: Boolean = false,
    ): Boolean =
        !complete && !failed && !paused && (!fallbackComplete || fallbackCount <= confirmed) &&
            count > 0 && lastVisible >= 0 && lastVisible >= maxOf(count, confirmed) - 1 - 4

    fun displayedGeneration(active: String, fallback: String, confirmed: Int, fallbackCount: Int): String =
        if (fallback.isNotBlank() && confirmed < fallbackCount) fallback else active
}
