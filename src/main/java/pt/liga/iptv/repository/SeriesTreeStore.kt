package pt.liga.iptv.repository

import com.google.gson.Gson
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import pt.liga.iptv.domain.CatalogItem
import pt.liga.iptv.domain.PlaybackRequest
import pt.liga.iptv.domain.Provider
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.FeedEntity
import pt.liga.iptv.persistence.LigaDatabase
import pt.liga.iptv.persistence.SecretCodec
import pt.liga.iptv.persistence.SeriesMetadataEntity
import pt.liga.iptv.providers.StalkerProvider

/**
 * Imports one series's tree of seasons and episodes on demand. A Stalker tree resumes per season:
 * each finished season is recorded, so an interrupted import asks only for the others next time.
 */
class SeriesTreeStore internal constructor(
    private val db: LigaDatabase,
    internal val generations: GenerationStore,
    private val secrets: SecretCodec,
    private val mapping: suspend (ContentEntity) -> CatalogItem,
) {
    internal val dao = db.dao()
    private val gson = Gson()
    private val blocks = SeriesTreeBlockStore(dao)
    private val running = ConcurrentHashMap.newKeySet<String>()

    // An episode is playable when its stored request carries a command.
    private val publisher = SeriesTreePublisher(db, generations) { sealed ->
        gson.fromJson(secrets.open(sealed), PlaybackRequest::class.java).url.isNotBlank()
    }

    sealed class TreeOutcome {
        object Ready : TreeOutcome()
        object Loading : TreeOutcome()
        data class Partial(val error: String) : TreeOutcome()
        data class Unavailable(val error: String) : TreeOutcome()
    }

    suspend fun importTree(source: String, series: ContentEntity, config: SourceConfig, provider: Provider): TreeOutcome {
        val key = "${series.sourceId}:${series.id}"
        // One import per series at a time; a second request finds it loading.
        if (!running.add(key)) return TreeOutcome.Loading
        try {
            return importTreeOnce(source, series, config, provider)
        } finally {
            running.remove(key)
        }
    }

    private suspend fun importTreeOnce(source: String, series: ContentEntity, config: SourceConfig, provider: Provider): TreeOutcome {
        val title = series.id
        val previous = dao.feed(source, "EPISODES:$title")
        val metadata = dao.seriesMetadata(source, title)
        val revision = dao.source(source)?.configurationRevision
            ?: throw ProviderFailure(ProviderFailure.Reason.INVALID_CONFIG)
        // A complete tree of this very title row and configuration is already there.
        if (!previous?.generation.isNullOrBlank() && metadata?.state == "EPISODES_COMPLETE" &&
            metadata.titleGeneration == series.generation && metadata.revision == revision
        ) return TreeOutcome.Ready
        if (series.categoryId in blocks.blockedCategories(source, series.generation)) {
            return TreeOutcome.Unavailable(ProviderFailure.Reason.UNSUPPORTED.safeMessage)
        }
        // Season markers are "STAGING:SEASONS:<title>:<season key>", the form the DAO keeps rows by.
        val resumeModule = "STAGING:SEASONS:$title"
        val resume = dao.feed(source, resumeModule)?.takeIf { it.error == revision && it.generation.isNotBlank() }
        val generation = resume?.generation ?: UUID.randomUUID().toString()
        // Seasons already recorded for this generation are not asked again; rows of a season that
        // was not finished are dropped first.
        val done = if (resume == null) emptySet() else dao.sourceFeeds(source)
            .filter { it.module.startsWith("$resumeModule:") && it.generation == generation }
            .mapTo(HashSet()) { it.module.removePrefix("$resumeModule:") }
        if (resume != null) dao.deleteUnconfirmedSeasonRows(generation, source, title)
        val sink = CatalogImportSink(
            db, secrets, source, generation, "EPISODES",
            batchSize = 500,
            maxBytes = 2L * 1024L * 1024L,
            identityBridge = StalkerIdentityBridge(dao, source),
        )
        val resumable = Ref.BooleanRef().apply { element = resume != null }
        try {
            val item = mapping(series)
            if (provider is StalkerProvider) {
                provider.resumeEpisodes(
                    config, item, sink, done,
                    onSeasonComplete = { season ->
                        // Flushed before the season is recorded, so the saved feeds never point
                        // past rows still in the batch; cancellation cannot split the two.
                        withContext(NonCancellable) {
                            sink.flush()
                            resumable.element = true
                            importTreeReportOnSeason(source, resumeModule, generation, revision, season)
                        }
                    },
                    // treeMaxOrdinal is one past the highest ordinal already stored.
                    ordinalOffset = if (resume == null) 0 else dao.treeMaxOrdinal(generation, title),
                )
            } else {
                provider.episodes(config, item, sink)
            }
            sink.flush()
            val outcome = publisher.publish(
                source, title, series.generation, revision, generation,
                dao.episodeCount(generation), previous,
            )
            clearResume(source, resumeModule)
            return if (outcome.complete) TreeOutcome.Ready else TreeOutcome.Partial(outcome.error)
        } catch (error: CancellationException) {
            withContext(NonCancellable) {
                // Unless resuming is allowed, drop the resume feed, its "module:" children and
                // the generation.
                if (!resumable.element) {
                    clearResume(source, resumeModule)
                    generations.removeGeneration(generation)
                }
            }
            throw error
        } catch (error: Exception) {
            // A restart asked by the provider, or nothing to resume, starts the next import from
            // scratch.
            if (!resumable.element || (error as? ProviderFailure)?.stage == "series-resume-restart") {
                clearResume(source, resumeModule)
                generations.removeGeneration(generation)
            }
            // A non-ProviderFailure error casts to null, and null is not in the set, so such
            // errors count as partial.
            val unsupported = (error as? ProviderFailure)?.reason in setOf(
                ProviderFailure.Reason.UNSUPPORTED,
                ProviderFailure.Reason.FORMAT,
                ProviderFailure.Reason.EMPTY,
                ProviderFailure.Reason.PAGINATION,
            )
            val safe = CatalogRepository.safeError(error)
            dao.saveSeriesMetadata(
                SeriesMetadataEntity(
                    sourceId = source,
                    seriesId = title,
                    titleGeneration = series.generation,
                    revision = revision,
                    state = if (unsupported) "EPISODES_UNSUPPORTED" else "EPISODES_PARTIAL",
                    generation = previous?.generation.orEmpty(),
                    error = safe,
                ),
            )
            return if (unsupported) TreeOutcome.Unavailable(safe) else TreeOutcome.Partial(safe)
        }
    }

    /** The resume marker and its per-season feeds. */
    private suspend fun clearResume(source: String, resumeModule: String) {
        dao.deleteFeed(source, resumeModule)
        dao.sourceFeeds(source)
            .filter { feed -> feed.module.startsWith("$resumeModule:") }
            .forEach { feed -> dao.deleteFeed(source, feed.module) }
    }

    private suspend fun importTreeReportOnSeason(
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
