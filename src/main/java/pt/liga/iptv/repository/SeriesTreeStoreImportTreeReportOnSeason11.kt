package pt.liga.iptv.repository

import pt.liga.iptv.persistence.FeedEntity

private suspend fun SeriesTreeStore.importTreeReportOnSeason11(
    source: String,
    resumeModule: String,
    generation: String,
    revision: String,
    season: String,
) {
    // The parent feed holds the revision; the "module:season" child below records this season
    // under the same generation.
    dao.saveFeed(
        FeedEntity(
            source,
            resumeModule,
            generation,
            0,
            0,
            revision,
        ),
    )
    dao.saveFeed(
        FeedEntity(
            source,
            "$resumeModule:$season",
            generation,
        ),
    )
}
