package pt.liga.iptv.repository

/** Reset only this source's marker feed and its per-season feeds. */
private suspend fun CatalogRepository.clearSourceFeeds(source: String, resumeMarker: String) {
    dao.deleteFeed(source, resumeMarker)
    // The colon prefix matches the "marker:season" feeds that saveSeasonFeeds writes, not other
    // markers sharing the text.
    dao.sourceFeeds(source)
        .filter { it.module.startsWith("$resumeMarker:") }
        .forEach { dao.deleteFeed(source, it.module) }
}
