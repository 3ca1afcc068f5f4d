package pt.liga.iptv.ui

import pt.liga.iptv.persistence.FeedEntity

/**
 * A missing feed gives an empty generation rather than null.
 */
internal fun feedGenerationWithHide(feed: FeedEntity?, hide: Boolean) =
    (feed?.generation.orEmpty() to hide)
