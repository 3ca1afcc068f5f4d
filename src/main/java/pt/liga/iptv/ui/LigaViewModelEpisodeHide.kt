package pt.liga.iptv.ui

/**
 * Carries the triple and the hide flag together, both unchanged.
 */
private fun episodeHide(
    triple: Triple<Pair<SeriesSelection?, String>, Pair<Int, String>, Boolean>,
    hide: Boolean,
): Pair<Triple<Pair<SeriesSelection?, String>, Pair<Int, String>, Boolean>, Boolean> =
    Pair(triple, hide)
