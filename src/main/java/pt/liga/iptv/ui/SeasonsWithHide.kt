package pt.liga.iptv.ui

/**
 * Adds the hide flag as the outer pair's second element, leaving the inner pair unchanged.
 */
internal suspend fun seasonsWithHide(
    pair: Pair<Pair<SeriesSelection, String>, Boolean>,
    hide: Boolean,
): Pair<Pair<Pair<SeriesSelection, String>, Boolean>, Boolean> = pair to hide
