package pt.liga.iptv.repository

import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.FeedEntity
import pt.liga.iptv.persistence.SeriesMetadataEntity

private suspend fun SeriesTreeStore.importTree7(
    resumable: Boolean,
    error: Exception,
    source: String,
    resumeModule: String,
    generation: String,
    series: ContentEntity,
    categories: FeedEntity?,
    revision: String,
    previousSecondStage: FeedEntity?,
) {
    // Same cleanup as the cancellation path, so the next import starts from scratch.
    if (!resumable || (error as? ProviderFailure)?.stage == "series-resume-restart") {
        dao.deleteFeed(source, resumeModule)
        dao.sourceFeeds(source)
            .filter { feed -> feed.module.startsWith("$resumeModule:") }
            .forEach { feed -> dao.deleteFeed(source, feed.module) }
        generations.removeGeneration(generation)
    }
    // A non-ProviderFailure error casts to null, and null is not in the set, so such errors count
    // as partial.
    val unsupported = (error as? ProviderFailure)?.reason in setOf(
        ProviderFailure.Reason.UNSUPPORTED,
        ProviderFailure.Reason.FORMAT,
        ProviderFailure.Reason.EMPTY,
        ProviderFailure.Reason.PAGINATION,
    )
    dao.saveSeriesMetadata(
        SeriesMetadataEntity(
            sourceId = source,
            seriesId = series.id,
            categoriesGeneration = categories?.generation.orEmpty(),
            portfolioGeneration = revision,
            status = if (unsupported) "EPISODES_UNSUPPORTED" else "EPISODES_PARTIAL",
            previousEpisodesGeneration = previousSecondStage?.generation.orEmpty(),
            safeError = CatalogRepository.safeError(error),
        ),
    )
}
