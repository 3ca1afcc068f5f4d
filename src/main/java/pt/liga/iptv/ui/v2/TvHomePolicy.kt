/*
 * Shared rules for the TV home screen: preview caps, row keys and module filtering.
 */
package pt.liga.iptv.ui.v2

import pt.liga.iptv.domain.Module
import pt.liga.iptv.persistence.ContentEntity

object TvHomePolicy {
    const val PreviewSize = 12

    /**
     * Clamps to 0..12, so -3 gives 0 and 30 gives 12.
     */
    fun previewCount(count: Int): Int = count.coerceIn(0, PreviewSize)

    fun itemKey(row: ContentEntity): String = "${row.sourceId}:${row.generation}:${row.id}"

    /**
     * Modules without a case here match no rows.
     */
    fun matchesModule(module: Module, row: ContentEntity): Boolean = when (module) {
        Module.LIVE -> row.kind == "LIVE"
        Module.MOVIES -> row.kind == "MOVIE"
        Module.SERIES -> row.kind == "SERIES"
        else -> false
    }
}
