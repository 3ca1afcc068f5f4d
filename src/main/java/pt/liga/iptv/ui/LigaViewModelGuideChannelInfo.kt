package pt.liga.iptv.ui

import pt.liga.iptv.persistence.FeedEntity

private fun guideChannelInfo(
    selected: BrowseSelection,
    feeds: List<FeedEntity>,
    hide: Boolean,
): Pair<String, Boolean> {
    // The first LIVE feed of the selected source wins; with none, generation is empty.
    val gen = feeds
        .firstOrNull { it.sourceId == selected.source && it.module == "LIVE" }
        ?.generation ?: ""
    return Pair(gen, hide)
}
