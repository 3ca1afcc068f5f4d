package pt.liga.iptv.ui

import pt.liga.iptv.persistence.FeedEntity

/**
 * Returns the first feed matching the selected source and module, or null when none matches.
 */
internal fun currentFeed(selected: BrowseSelection, feeds: List<FeedEntity>) =
    feeds.firstOrNull {
        it.sourceId == selected.source && it.module == selected.destination.module()?.name
    }
