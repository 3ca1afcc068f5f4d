package pt.liga.iptv.ui

/**
 * Flattens the selection and generation pair plus the hide flag into one triple.
 */
internal fun locationWithHide(
    location: Pair<BrowseSelection, String>,
    hide: Boolean,
) = Triple(location.first, location.second, hide)
