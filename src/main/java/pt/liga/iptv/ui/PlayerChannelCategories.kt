package pt.liga.iptv.ui

import pt.liga.iptv.persistence.FeedEntity

/** Pairs the feed's generation (empty when there is no feed) with the hide flag. */
internal suspend fun playerChannelCategories(feed: FeedEntity?, hide: Boolean): Pair<String, Boolean> =
    (feed?.generation ?: "") to hide
