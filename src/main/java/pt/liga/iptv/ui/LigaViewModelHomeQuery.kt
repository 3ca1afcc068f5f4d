package pt.liga.iptv.ui

/**
 * Source may be null and is passed to HomeQuery as-is.
 */
private fun homeQuery(source: String?, hide: Boolean): LigaViewModel.HomeQuery =
    LigaViewModel.HomeQuery(source, hide)
