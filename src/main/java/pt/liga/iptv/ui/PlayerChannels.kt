package pt.liga.iptv.ui

import pt.liga.iptv.persistence.FeedEntity

/** Feed generation (empty when there is no feed), the given value and the trimmed query, plus the hide flag. */
internal suspend fun playerChannels(
    feed: FeedEntity?,
    s: String,
    query: String,
    hide: Boolean,
): Pair<Triple<String, String, String>, Boolean> =
    Triple(feed?.generation ?: "", s, query.trim()) to hide
