package pt.liga.iptv.ui

import pt.liga.iptv.persistence.SourceEntity

private fun episodeSourceTriple(
    location: Pair<SeriesSelection?, String>,
    pair: Pair<Int, String>,
    sources: List<SourceEntity>,
): Triple<Pair<SeriesSelection?, String>, Pair<Int, String>, Boolean> {
    val (openedSeries, _) = location
    // Without a matching source the protocol is null, so isM3u is false; the match is
    // case-sensitive.
    val isM3u = sources.firstOrNull { it.id == openedSeries?.row?.sourceId }
        ?.protocol == "M3U"
    return Triple(location, pair, isM3u)
}
