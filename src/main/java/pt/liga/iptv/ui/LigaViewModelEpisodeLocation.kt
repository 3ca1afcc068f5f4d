package pt.liga.iptv.ui

import pt.liga.iptv.persistence.FeedEntity

/**
 * Generation comes from the feed first, then the opened series, else empty.
 */
private fun episodeLocation(
    openedSeries: SeriesSelection?,
    feed: FeedEntity?,
): Pair<SeriesSelection?, String> =
    Pair(openedSeries, feed?.generation ?: openedSeries?.generation ?: "")
