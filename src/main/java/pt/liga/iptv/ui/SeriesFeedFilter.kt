package pt.liga.iptv.ui

import pt.liga.iptv.persistence.SourceEntity

/**
 * True when the selected series' origin source uses the M3U protocol.
 */
suspend fun seriesFeedFilter(selected: SeriesSelection?, sources: List<SourceEntity>): Pair<SeriesSelection?, Boolean> {
    val srcId = selected?.row?.sourceId
    // Only M3U counts here, unlike seasonsFilter, so STALKER and unknown sources give false.
    return selected to (sources.firstOrNull { it.id == srcId }?.protocol == "M3U")
}
