/*
 * Classifies a received page against the running total; checks run in order and the first match is
 * returned, or null when the page is consistent.
 */
package pt.liga.iptv.providers

internal object StalkerPageIntegrity {
    fun issue(previousTotal: Int, received: Int, rows: Int, total: Int?, repeated: Boolean): String? {
        if (previousTotal >= 0 && total != null && previousTotal != total) return "TOTAL_CHANGED"
        val expected = total ?: previousTotal.takeIf { it >= 0 }
        // Long avoids Int overflow; with total 100, received 90 and rows 20, 110 exceeds 100,
        // giving EXCEEDS_TOTAL.
        if (expected != null && received.toLong() + rows > expected) return "EXCEEDS_TOTAL"
        if (expected != null && rows == 0 && received != expected) return "EMPTY_BEFORE_TOTAL"
        if (rows > 0 && repeated) return "REPEATED_PAGE"
        return null
    }
}
