package pt.liga.iptv.repository

import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import pt.liga.iptv.domain.CatalogItem
import pt.liga.iptv.domain.Module
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.Provider
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.FeedEntity
import pt.liga.iptv.persistence.LigaDatabase
import pt.liga.iptv.persistence.SeriesMetadataEntity
import pt.liga.iptv.providers.StalkerProvider

/**
 * Imports a series' tree of seasons and episodes when it is opened. A Stalker tree resumes per
 * season: each finished season is recorded under STAGING:SEASONS:<series>, so a retry after an
 * interruption asks only for the seasons still missing.
 */
class SeriesTreeStore(
    db: LigaDatabase,
    internal val generations: GenerationStore,
    private val providers: Map<Protocol, Provider>,
    private val session: suspend (String) -> SourceConfig,
    private val sinkFactory: (source: String, generation: String, module: String) -> FlushingCatalogSink,
    private val toItem: suspend (ContentEntity) -> CatalogItem,
    playable: (String) -> Boolean,
) {
    internal val dao = db.dao()
    private val publisher = SeriesTreePublisher(db, generations, playable)
    private val blocks = SeriesTreeBlockStore(dao)
    private val running = ConcurrentHashMap<String, Mutex>()

    sealed interface TreeOutcome {
        data object Ready : TreeOutcome
        data object Loading : TreeOutcome
        data class Partial(val error: String) : TreeOutcome
        data class Unavailable(val error: String) : TreeOutcome
    }

    suspend fun importTree(source: String, series: ContentEntity): TreeOutcome {
        val mutex = running.getOrPut("$source/${series.id}") { Mutex() }
        // A tree already being imported for this series is reported as loading.
        if (!mutex.tryLock()) return TreeOutcome.Loading
        try {
            return importTreeLocked(source, series)
        } finally {
            mutex.unlock()
        }
    }

    private suspend fun importTreeLocked(source: String, series: ContentEntity): TreeOutcome {
        val previousSecondStage = dao.feed(source, "EPISODES:${series.id}")
        val metadata = dao.seriesMetadata(source, series.id)
        // A complete tree of this title generation is kept as it is.
        if (!previousSecondStage?.generation.isNullOrBlank() && metadata?.titleGeneration == series.generation &&
            metadata.state == "EPISODES_COMPLETE"
        ) return TreeOutcome.Ready
        val categories = dao.feed(source, Module.SERIES.name)
        // A category the catalogue import blocked for this snapshot has no trees to offer.
        if (categories != null && series.categoryId in blocks.blockedCategories(source, categories.generation)) {
            return TreeOutcome.Unavailable(ProviderFailure.Reason.UNSUPPORTED.safeMessage)
        }
        val revision = dao.source(source)?.configurationRevision
            ?: return TreeOutcome.Unavailable(ProviderFailure.Reason.INVALID_CONFIG.safeMessage)
        val resumeModule = "STAGING:SEASONS:${series.id}"
        val resume = dao.feed(source, resumeModule)?.takeIf { it.error == revision && it.generation.isNotBlank() }
        val generation = resume?.generation ?: UUID.randomUUID().toString()
        var resumable = resume != null
        dao.saveSeriesMetadata(
            SeriesMetadataEntity(source, series.id, series.generation, revision, "EPISODES_IN_PROGRESS", previousSecondStage?.generation.orEmpty()),
        )
        val sink = sinkFactory(source, generation, "EPISODES")
        try {
            val config = session(source)
            val provider = providers.getValue(config.protocol)
            val item = toItem(series)
            val items = if (provider is StalkerProvider) {
                val done = if (resume == null) emptySet() else {
                    // Rows of a season that was not reported finished are asked for again.
                    dao.deleteUnconfirmedSeasonRows(generation, source, series.id)
                    dao.sourceFeeds(source).map { it.module }.filter { it.startsWith("$resumeModule:") }
                        .mapTo(HashSet()) { it.removePrefix("$resumeModule:") }
                }
                provider.resumeEpisodes(config, item, sink, done, onSeasonComplete = { season ->
                    // A finished season's bookkeeping runs to its end even when cancelled, so a
                    // recorded season never points past rows still in the batch.
                    withContext(NonCancellable) {
                        sink.flush()
                        resumable = true
                        importTreeReportOnSeason11(source, resumeModule, generation, revision, season)
                    }
                }, ordinalOffset = dao.treeMaxOrdinal(generation, series.id))
                sink.flush()
                dao.episodeCount(generation)
            } else {
                provider.episodes(config, item, sink).items.also { sink.flush() }
            }
            val outcome = publisher.publish(source, series.id, series.generation, revision, generation, items, previousSecondStage)
            clearSourceFeeds(source, resumeModule)
            return if (outcome.complete) TreeOutcome.Ready else TreeOutcome.Partial(outcome.error)
        } catch (error: CancellationException) {
            withContext(NonCancellable) { importTree6(resumable, error, source, resumeModule, generation) }
            throw error
        } catch (error: Exception) {
            importTree7(resumable, error, source, resumeModule, generation, series, categories, revision, previousSecondStage)
            return TreeOutcome.Unavailable(CatalogRepository.safeError(error))
        }
    }

    /** Reset only this source's marker feed and its per-season feeds. */
    private suspend fun clearSourceFeeds(source: String, resumeMarker: String) {
        dao.deleteFeed(source, resumeMarker)
        // The colon prefix matches the "marker:season" feeds that onSeasonComplete writes, not
        // other markers sharing the text.
        dao.sourceFeeds(source)
            .filter { it.module.startsWith("$resumeMarker:") }
            .forEach { dao.deleteFeed(source, it.module) }
    }

    private suspend fun importTree6(
        resumable: Boolean,
        error: CancellationException,
        source: String,
        resumeModule: String,
        generation: String,
    ) {
        // Unless resuming is allowed and no restart was requested, drop the resume feed, its "module:"
        // children and the generation.
        if (!resumable || (error as? ProviderFailure)?.stage == "series-resume-restart") {
            dao.deleteFeed(source, resumeModule)
            dao.sourceFeeds(source)
                .filter { feed -> feed.module.startsWith("$resumeModule:") }
                .forEach { feed -> dao.deleteFeed(source, feed.module) }
            generations.removeGeneration(generation)
        }
    }

    private suspend fun importTree7(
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
                titleGeneration = categories?.generation.orEmpty(),
                revision = revision,
                state = if (unsupported) "EPISODES_UNSUPPORTED" else "EPISODES_PARTIAL",
                generation = previousSecondStage?.generation.orEmpty(),
                error = CatalogRepository.safeError(error),
            ),
        )
    }

    private suspend fun importTreeReportOnSeason11(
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
}
