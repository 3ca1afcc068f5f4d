package pt.liga.iptv.repository

import pt.liga.iptv.persistence.FeedEntity

internal suspend fun CatalogRepository.saveStagingRequest(source: String) {
    // Records the request as a feed row keyed STAGING:REQUEST for this source.
    dao.saveFeed(FeedEntity(source, "STAGING:REQUEST"))
}
