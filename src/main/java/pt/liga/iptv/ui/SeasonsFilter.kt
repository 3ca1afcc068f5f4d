package pt.liga.iptv.ui

import pt.liga.iptv.persistence.SourceEntity

/** Pairs the series location with whether the selected row's source uses the M3U or STALKER protocol. */
internal suspend fun seasonsFilter(
    location: Pair<SeriesSelection, String>,
    sources: List<SourceEntity>,
): Pair<Pair<SeriesSelection, String>, Boolean> {
    val srcId = location.first?.row?.sourceId
    // A source missing from the list yields a null protocol, which is not in the set, so false.
    return location to (sources.firstOrNull { it.id == srcId }?.protocol in setOf("M3U", "STALKER"))
}
