package pt.liga.iptv.repository

/**
 * A bound reference, so every call runs publishStalkerTitles on this repository instance.
 */
internal fun xtreamSelector(repository: CatalogRepository): suspend (String, String) -> Unit =
    repository::publishStalkerTitles
