/*
 * Counts of items imported and skipped, plus an EPG url.
 */
package pt.liga.iptv.domain

data class ImportReport(
    val items: Int,
    val skipped: Int = 0,
    val epgUrl: String = "",
)
