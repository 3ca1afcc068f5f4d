package pt.liga.iptv.repository

import kotlin.jvm.internal.Ref
import pt.liga.iptv.persistence.FeedEntity

/**
 * Flushes the current write batch before advancing any cursor, then saves the marker feed and the
 * feed of the current season.
 */
internal suspend fun CatalogRepository.saveSeasonFeeds(
    sink: CatalogImportSink,
    resumable: Ref.BooleanRef,
    source: String,
    resumeMarker: String,
    generation: String,
    revision: String,
    season: String,
) {
    // Flushed first so the saved feeds never point past rows still in the batch.
    sink.flush()
    resumable.element = true
    dao.saveFeed(FeedEntity(source, resumeMarker, generation, revision = revision))
    // Only the marker feed carries the revision.
    dao.saveFeed(FeedEntity(source, "$resumeMarker:$season", generation))
}
