/*
 * Serves the catalogue to the app by joining stores and importers that share one Room database and
 * one GenerationStore. The importers report progress through callbacks into journal(source) and
 * setStatus, which go to the SyncCoordinator's per-source state. A sync holds that source's mutex
 * and then a permit from a shared pool, and sets a fresh SyncJournal on the state before any
 * importer runs. The catalogue path depends on the provider type: M3U lists may first be handed to
 * the Xtream selector, Stalker portals go to the integral importer, and other protocols are
 * imported module by module. Playback, guide and artwork calls decrypt a row's stored request
 * through toItem, and for Stalker portals they sign in first through session, which saves a
 * renewed token.
 */
package pt.liga.iptv.repository

import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.room.withTransaction
import com.google.gson.Gson
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import pt.liga.iptv.backup.BackupActivityV1
import pt.liga.iptv.backup.BackupPayloadCodecV1
import pt.liga.iptv.backup.BackupPayloadV1
import pt.liga.iptv.backup.BackupPreferencesV1
import pt.liga.iptv.backup.BackupSourceV1
import pt.liga.iptv.backup.PortalIncomingSourceV1
import pt.liga.iptv.domain.CatalogItem
import pt.liga.iptv.domain.ContentKind
import pt.liga.iptv.domain.Module
import pt.liga.iptv.domain.PlaybackRequest
import pt.liga.iptv.domain.Programme
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.Provider
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.ReplaySupport
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.domain.safeDiagnosticText
import pt.liga.iptv.persistence.ActivityEntity
import pt.liga.iptv.persistence.CategoryEntity
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.DiagnosticClearEntity
import pt.liga.iptv.persistence.FeedEntity
import pt.liga.iptv.persistence.LigaDatabase
import pt.liga.iptv.persistence.PortalCategoryEntity
import pt.liga.iptv.persistence.ProgrammeEntity
import pt.liga.iptv.persistence.SeasonRow
import pt.liga.iptv.persistence.SecretCodec
import pt.liga.iptv.persistence.SeriesMetadataEntity
import pt.liga.iptv.persistence.SourceEntity
import pt.liga.iptv.persistence.SyncAttemptEntity
import pt.liga.iptv.portal.PortalSourceImporterV1
import pt.liga.iptv.providers.M3uProvider
import pt.liga.iptv.providers.PlaybackTrace
import pt.liga.iptv.providers.StalkerMetrics
import pt.liga.iptv.providers.StalkerObservation
import pt.liga.iptv.providers.StalkerProvider
import pt.liga.iptv.providers.TransferMetrics
import pt.liga.iptv.providers.XtreamProvider

/**
 * Returns true only for the arguments (true, false, true); any of the other seven combinations
 * returns false.
 */
internal fun shouldDeferStalkerSeriesCatalog(
    treesPending: Boolean,
    nativeSeriesStagePending: Boolean,
    nativeInputVerified: Boolean
): Boolean =
    treesPending && !nativeSeriesStagePending && nativeInputVerified

/**
 * The catalogue as the app sees it: sources, sync, EPG, browsing, activity and playback, joined
 * over the stores of this package.
 */
class CatalogRepository(
    database: LigaDatabase,
    internal val secrets: SecretCodec,
    internal val providers: Map<Protocol, Provider>,
    private val defaultEpgUrl: StateFlow<String>,
) {
    internal val db = database
    internal val dao = db.dao()
    internal val gson = Gson()
    /**
     * One paging setup, 60 rows a page without placeholders, is passed to both the browse store
     * and the activity store.
     */
    private val paging = PagingConfig(pageSize = 60, enablePlaceholders = false)
    /**
     * This single GenerationStore goes to the coordinator and to every importer built below, so
     * all of them activate, remove and record failures through the same object.
     */
    internal val generationStore = GenerationStore(dao)
    internal val sourceConfigs = SourceConfigStore(db, secrets)
    internal val coordinator = SyncCoordinator(db, providers, generationStore)
    private val browse = BrowseStore(db, paging)
    private val activityStore = ActivityStore(db, paging)
    private val housekeeping = DatabaseHousekeeping(db)

    /** Asks the user whether a list found to be an Xtream panel may be converted. */
    @Volatile
    private var xtreamGate: suspend (String, SourceConfig) -> Boolean = { _, _ -> false }

    /**
     * Set by reportXtreamDialogVerdict. userConfirmed below blanks it before calling the gate and
     * copies it into the journal afterwards, so only a verdict reported while the gate is running
     * ends up in that sync's journal.
     */
    @Volatile
    private var xtreamVerdict = ""

    /**
     * Until setXtreamConfirmationGate is called, the default gate answers false, so no conversion
     * is confirmed. userConfirmed returns the gate's answer unchanged; the also block only copies
     * the verdict into the journal's xtreamDialog, and skips that when the source has no journal.
     */
    internal val xtreamSelector = XtreamCatalogSelector(
        db, secrets, sourceConfigs, generationStore,
        sinkFactory = { source, generation, module -> catalogSink(source, generation, module) },
        publishTitles = ::publishStalkerTitles,
        userConfirmed = { source, config ->
            xtreamVerdict = ""
            xtreamGate(source, config).also { journal(source)?.details?.xtreamDialog = xtreamVerdict }
        },
    )

    /**
     * This importer's sinks differ from the others only by m3u = true. decode turns a stored row
     * back into a CatalogItem through toItem.
     */
    private val m3uImporter = M3uCatalogImporter(
        db, secrets, generationStore,
        M3uCatalogPublisher(db, generationStore),
        sinkFactory = { source, generation, module -> catalogSink(source, generation, module, m3u = true) },
        setStatus = ::setStatus,
        decode = { toItem(it) },
    )

    /**
     * started runs before fetch, so the status shows this module with a count of 0 and the journal
     * enters the "transferencia" phase before any rows arrive.
     */
    private val feedImporter = CatalogFeedImporter(
        db, generationStore,
        sinkFactory = { source, generation, module -> catalogSink(source, generation, module) },
        started = { source, module ->
            setStatus(source, SyncStatus(source, module, 0))
            journal(source)?.phase("transferencia")
        },
    )

    /**
     * Every callback either writes the status or goes through journal(source)?, so these journal
     * writes do nothing while the coordinator holds no journal for the source.
     */
    private val epgImporter = CatalogEpgImporter(
        db, generationStore,
        started = { source, _ -> journal(source)?.phase("epg") },
        observed = { source, count -> setStatus(source, SyncStatus(source, "EPG", count)) },
        flushed = { source, count -> journal(source)?.received("EPG", count) },
        missing = { source -> journal(source)?.details?.epgOrigin = "ausente" },
        onOrigin = { source, origin -> journal(source)?.details?.epgOrigin = origin },
        onMatch = { source, byId, byName, unpaired ->
            journal(source)?.details?.let {
                it.epgPairedById = byId
                it.epgPairedByName = byName
                it.epgUnpaired = unpaired
            }
        },
        onTransferEvidence = { source, bytes, ms, gzip ->
            journal(source)?.details?.let {
                it.epgBytes = bytes
                it.epgParseMs = ms
                it.epgGzip = gzip
            }
        },
    )

    private val seriesTrees = SeriesTreeStore(db, generationStore, secrets, mapping = { toItem(it) })

    /** Runs catalogue and EPG syncs in the background, one job per source. */
    val backgroundSync = SourceSyncRunner(this)

    /**
     * importEpg picks the outcome from the error text it finds on the EPG feed row.
     */
    enum class EpgSyncOutcome { COMPLETED, RATE_LIMITED, FAILED }

    /**
     * safeError gives a ProviderFailure its reason's fixed message. Any other error goes through
     * safeDiagnosticText, and when nothing is left the class name stands in. For example, a
     * NullPointerException with no message becomes "Erro inesperado (NullPointerException).".
     */
    companion object {
        /** The user-facing text of a failure: never a server's own text or a private value. */
        fun safeError(error: Throwable): String = when (error) {
            is ProviderFailure -> error.reason.safeMessage
            else -> safeDiagnosticText(error.message.orEmpty())
                .ifBlank { "Erro inesperado (${error.javaClass.simpleName})." }
        }
    }

    // Sources

    val sources: Flow<List<SourceEntity>> = browse.sources

    /** Saves a new source and returns its id. */
    suspend fun saveSource(name: String, config: SourceConfig): String = sourceConfigs.save(name, config)

    /**
     * Validation runs before the transaction, so an invalid name or config throws before anything
     * is written.
     */
    suspend fun editSource(source: String, name: String, config: SourceConfig) = withContext(Dispatchers.IO) {
        sourceConfigs.validate(name, config)
        db.withTransaction {
            // A missing source throws inside the transaction, which undoes the write and the
            // deletions below.
            val previous = dao.source(source) ?: throw ProviderFailure(
                ProviderFailure.Reason.INVALID_CONFIG
            )
            val entity = sourceConfigs.revisedRow(previous, name, config)
            dao.saveSource(entity)
            // Categories left over from an earlier import are read once and then cleared
            val pending = dao.portalCategories(source).filter { row ->
                row.module.startsWith("IMPORT:")
            }
            // Each IMPORT: module is deleted once, even when several of its category rows were
            // read.
            pending.map { row ->
                row.module
            }.distinct().forEach { module ->
                dao.deletePortalModule(source, module)
            }
            // pending was read before the deletions above, so the generation ids of those rows are
            // still known here. Blank ids and repeated ids are skipped.
            pending.map { row ->
                row.generation
            }.filter { value ->
                value.isNotBlank()
            }.distinct().forEach { generation ->
                generationStore.removeGeneration(generation)
            }
            // Every feed whose module starts with STAGING: is dropped, together with its
            // generation when it has one. This includes the STAGING:REQUEST row that sync saves.
            dao.sourceFeeds(source).filter { row ->
                row.module.startsWith("STAGING:")
            }.forEach { row ->
                if (row.generation.isNotBlank()) {
                    generationStore.removeGeneration(row.generation)
                }
                dao.deleteFeed(source, row.module)
            }
        }
    }

    /** Removes the source with its catalogue, guide, activity and journal. */
    suspend fun delete(source: String) = withContext(Dispatchers.IO) {
        // Inside one transaction, each generation is removed while the rows that name it still
        // exist, and the source row goes last.
        db.withTransaction {
            val categories = dao.portalCategories(source)
            // A portal category can point at both a current generation and a fallback generation,
            // and both are removed when non-blank.
            categories.forEach {
                if (it.generation.isNotBlank()) generationStore.removePortalGeneration(it.generation)
                if (it.fallbackGeneration.isNotBlank()) generationStore.removePortalGeneration(it.fallbackGeneration)
            }
            dao.deletePortalCategories(source)
            dao.deleteDiagnosticClear(source)
            // Every feed's generation and its programmes are removed before deleteFeeds drops the
            // feed rows.
            dao.sourceFeeds(source).forEach {
                generationStore.removeGeneration(it.generation)
                dao.deleteProgrammes(it.generation)
            }
            dao.deleteM3uValidator(source)
            dao.deleteActivities(source)
            dao.deleteSeriesMetadata(source)
            // The selector's marker and dismissed-marker feeds are deleted by their own module
            // names before the general feed delete.
            dao.deleteFeed(source, xtreamSelector.marker)
            dao.deleteFeed(source, xtreamSelector.dismissedMarker)
            dao.deleteFeeds(source)
            dao.deleteAttempts(source)
            dao.deleteSource(source)
        }
    }

    /** The stored configuration, with the default EPG URL as its fallback. */
    suspend fun config(source: String): SourceConfig =
        sourceConfigs.load(source).copy(epgFallback = defaultEpgUrl.value.ifBlank { null })

    internal suspend fun updateConfig(source: String, expected: SourceConfig, config: SourceConfig) =
        sourceConfigs.updateAuthenticatedSession(source, expected, config)

    /** The configuration with a live session: Stalker portals sign in, and a new token is kept. */
    private suspend fun session(source: String, provider: Provider): SourceConfig {
        // Only Stalker portals sign in here; every other provider gets the stored config with its
        // EPG fallback.
        if (provider !is StalkerProvider) return config(source)
        // The config is loaded without the fallback, so the comparison below and the expected
        // value given to updateConfig both use exactly what is stored.
        val original = sourceConfigs.load(source)
        val session = provider.session(original)
        // The config is saved only when the portal returned a different session, and the stored
        // original is passed as the expected value.
        if (session != original) updateConfig(source, original, session)
        // Reloading returns the config that was just saved, with the default EPG fallback added
        // again.
        return config(source)
    }

    // Sync

    val statuses: StateFlow<Map<String, SyncStatus>> = coordinator.statuses
    val status: StateFlow<SyncStatus?> = coordinator.status
    val requestedSources: StateFlow<Set<String>> = coordinator.requestedSources

    /**
     * Returns null while the coordinator holds no journal for the source; every callback above
     * depends on this.
     */
    internal fun journal(source: String): SyncJournal? = coordinator.journal(source)

    internal fun setStatus(source: String, status: SyncStatus?) = coordinator.setStatus(source, status)

    internal fun obsolete(source: String): Set<String> = coordinator.obsolete(source)

    internal suspend fun ensureRecovered() = coordinator.ensureRecovered()

    suspend fun recoverInterruptedSyncs() = coordinator.recoverInterruptedSyncs()

    fun requestRefresh(source: String) = coordinator.requestRefresh(source)

    suspend fun finishRefreshRequest(source: String) = coordinator.finishRefreshRequest(source)

    /** Whether the source has never had a catalogue published. */
    suspend fun needsFirstImport(source: String): Boolean =
        withContext(Dispatchers.IO) { !generationStore.hasPublishedCatalog(source) }

    /** Syncs the source's catalogue and then, when [epg] is set, its guide. */
    suspend fun sync(source: String, epg: Boolean = true, retryUnsupported: Boolean = false) =
        withContext(Dispatchers.IO) {
            // Recovery of interrupted syncs is awaited before this sync takes its lock.
            ensureRecovered()
            val state = coordinator.state(source)
            // The source's mutex is taken before a shared import permit. A sync waiting on its own
            // source therefore holds no permit that other sources could use.
            state.mutex.withLock {
                coordinator.importSlots.withPermit {
                    coordinator.markImportStarted(source)
                    // Storing the journal on the state is what lets journal(source) in the
                    // importer callbacks reach this sync's journal.
                    val journal = SyncJournal(dao, source)
                    state.journal = journal
                    // The persisted request lets recovery find this sync if the process dies.
                    dao.saveFeed(FeedEntity(source, "STAGING:REQUEST"))
                    journal.start()
                    try {
                        // Provider calls made inside this block find the journal's Stalker metrics
                        // and transfer metrics in the coroutine context.
                        withContext(StalkerObservation(journal.stalker, journal.metrics)) {
                            importCatalog(source, journal, retryUnsupported)
                            if (epg) {
                                // The config is read again after importCatalog, so the guide
                                // import uses any session token saved during the catalogue import.
                                val config = config(source)
                                epgImporter.import(source, config, providers.getValue(config.protocol))
                            }
                        }
                        // Orphaned generations are pruned and the database size is measured only
                        // after both imports succeed.
                        journal.details.dbGenerationsPruned = housekeeping.pruneOrphanedGenerations(generationStore)
                        journal.details.dbSizeBytes = housekeeping.totalSizeBytes()
                        journal.finish("COMPLETED")
                    } catch (cancelled: CancellationException) {
                        // NonCancellable lets the journal write finish even though this coroutine
                        // has been cancelled.
                        withContext(NonCancellable) { journal.finish("CANCELLED") }
                        throw cancelled
                    } catch (error: Exception) {
                        // For IN_USE failures, the network phase reached so far is kept as the
                        // in-use phase before the journal is closed.
                        if (error is ProviderFailure && error.reason == ProviderFailure.Reason.IN_USE) {
                            journal.details.inUsePhase = journal.details.networkPhase
                        }
                        journal.finish("FAILED", safeError(error))
                        throw error
                    } finally {
                        // The status is cleared on success, failure and cancellation alike.
                        setStatus(source, null)
                    }
                }
            }
        }

    /** Syncs the catalogue alone, without the guide. */
    suspend fun syncList(source: String, retryUnsupported: Boolean = false) =
        sync(source, epg = false, retryUnsupported = retryUnsupported)

    private suspend fun importCatalog(source: String, journal: SyncJournal, retryUnsupported: Boolean) {
        // The provider is chosen by the stored protocol, and session then signs in only when that
        // provider is a Stalker portal.
        val provider = providers.getValue(sourceConfigs.load(source).protocol)
        val config = session(source, provider)
        if (provider is M3uProvider) {
            // The Xtream provider is passed as null when none is registered under Protocol.XTREAM.
            val xtream = providers[Protocol.XTREAM] as? XtreamProvider
            // When the selector handles the source itself, returning true, the plain M3U import is
            // skipped.
            if (xtreamSelector.trySelect(source, sourceConfigs.load(source), xtream, journal)) return
            m3uImporter.importCatalog(source, config, provider, journal)
            return
        }
        val signedIn = provider.authenticate(config)
        // Stalker portals return here through the integral importer, so the module loop below
        // never runs for them.
        if (provider is StalkerProvider) return integralImporter.run(source, provider, signedIn)
        // Each module is imported into its own generation. importFeed records its own failures
        // without throwing, so a failed module does not stop the later ones; only cancellation
        // does.
        Module.entries.forEach { module ->
            // A module the source said it does not offer is asked again only on request.
            val previous = dao.feed(source, module.name)
            // The check compares against the stored error text: a module whose last recorded error
            // equals UNSUPPORTED's safe message is marked NOT_REQUESTED and skipped.
            if (!retryUnsupported && previous?.error == ProviderFailure.Reason.UNSUPPORTED.safeMessage) {
                journal.details.modules.getValue(module.name).result = "NOT_REQUESTED"
                return@forEach
            }
            feedImporter.importFeed(source, module.name) { sink -> provider.catalog(signedIn, module, sink) }
        }
    }

    /**
     * Sinks write in batches of 1,000 rows with a 4 MiB (4,194,304 byte) limit, and take the
     * journal present when they are built.
     */
    private fun catalogSink(source: String, generation: String, module: String, m3u: Boolean = false) =
        CatalogImportSink(
            db, secrets, source, generation, module,
            batchSize = 1_000,
            maxBytes = 4L * 1024L * 1024L,
            m3u = m3u,
            sinkJournal = journal(source),
            setStatus = { setStatus(source, it) },
        )

    /** Copies the MOVIE and SERIES titles of the source's input feeds into its published feeds. */
    internal suspend fun publishStalkerTitles(source: String, revision: String) =
        StalkerTitlePublisher(
            dao, generationStore, ::obsolete,
            markObsolete = { s, generation -> coordinator.state(s).obsolete += generation },
        ).publish(source, revision)

    // Stalker catalogue

    private val integralImporter = IntegralStalkerImporter(
        db, generationStore, ::journal, ::setStatus, ::integralSinkFactory, ::toItem, ::publishStalkerTitles,
    )

    /** Page stages of a Stalker import: rows keep the ids they had in earlier syncs. */
    internal fun integralSinkFactory(source: String, module: Module, global: Boolean) =
        IntegralStalkerSinkFactory { generation, maxRows, aggregate ->
            CatalogImportSink(
                db, secrets, source, generation, module.name,
                batchSize = maxRows ?: 1_000,
                maxBytes = 4L * 1024L * 1024L,
                sinkJournal = journal(source),
                localMetrics = aggregate,
                identityBridge = StalkerIdentityBridge(dao, source),
            )
        }

    // EPG

    /** A guide is stale when it was never imported or is six hours old. */
    suspend fun isEpgStale(source: String): Boolean = withContext(Dispatchers.IO) {
        // The age limit is 21,600,000 ms. A feed updated 5 h 59 min ago is still fresh, while one
        // updated exactly 6 h ago is stale because the test uses >=.
        val feed = dao.feed(source, "EPG")
        feed == null || feed.generation.isBlank() ||
            System.currentTimeMillis() - feed.updatedAt >= 6L * 60L * 60L * 1000L
    }

    suspend fun hasEpg(source: String): Boolean = withContext(Dispatchers.IO) {
        dao.feed(source, "EPG")?.generation?.isNotBlank() == true
    }

    /** Imports the source's guide alone, under its own journal entry. */
    suspend fun syncEpg(source: String): EpgSyncOutcome = withContext(Dispatchers.IO) {
        // A guide-only sync shares the source's mutex with sync but draws from the separate
        // epgSlots pool. Unlike sync, it saves no STAGING:REQUEST row.
        ensureRecovered()
        val state = coordinator.state(source)
        state.mutex.withLock {
            coordinator.epgSlots.withPermit {
                val journal = SyncJournal(dao, source)
                state.journal = journal
                journal.start()
                try {
                    // On success, importEpg closes the journal itself with EPG_COMPLETED or
                    // EPG_FAILED, so this block has no finish call on that path.
                    withContext(StalkerObservation(journal.stalker, journal.metrics)) { importEpg(source) }
                } catch (cancelled: CancellationException) {
                    // Yields null when the source has no journal.
                    withContext(NonCancellable) { journal(source)?.finish("CANCELLED") }
                    throw cancelled
                } catch (error: Exception) {
                    // The failure is written to the journal and then rethrown to the caller.
                    journal.finish("EPG_FAILED", safeError(error))
                    throw error
                } finally {
                    setStatus(source, null)
                }
            }
        }
    }

    private suspend fun importEpg(source: String): EpgSyncOutcome {
        val original = sourceConfigs.load(source)
        val provider = providers.getValue(original.protocol)
        // This is the same session refresh as session(), written inline.
        val session = if (provider is StalkerProvider) provider.session(original) else original
        if (session != original) updateConfig(source, original, session)
        // The config is reloaded so the import sees a session saved just above, plus the EPG
        // fallback.
        epgImporter.import(source, config(source), provider)
        val xml = dao.feed(source, "EPG")
        // An empty error means the EPG import was committed.
        val error = xml?.error.orEmpty().ifBlank {
            // An example: a feed with no error and a blank generation gets "EPG sem dados
            // confirmados." and ends FAILED. A feed with a stored error keeps that text instead.
            if (xml?.generation.isNullOrBlank()) "EPG sem dados confirmados." else ""
        }
        journal(source)?.details?.modules?.getValue("EPG")?.let {
            it.result = if (error.isEmpty()) "COMMITTED" else "FAILED"
            it.error = error
        }
        // A failure is recorded only when the error was derived here. An error the importer
        // already stored on the feed row is not written twice.
        if (error.isNotBlank() && xml?.error.isNullOrBlank()) generationStore.recordFailure(source, "EPG", error)
        journal(source)?.finish(if (error.isEmpty()) "EPG_COMPLETED" else "EPG_FAILED")
        return when {
            error.isEmpty() -> EpgSyncOutcome.COMPLETED
            // A rate limit is recognised only by this prefix of the stored message; any other
            // error text gives FAILED.
            error.startsWith("A fonte limitou") -> EpgSyncOutcome.RATE_LIMITED
            else -> EpgSyncOutcome.FAILED
        }
    }

    /**
     * A blank generation counts as no guide, so every guide query below gets null and is skipped.
     */
    private suspend fun epgGeneration(source: String): String? =
        dao.feed(source, "EPG")?.generation?.takeIf { it.isNotBlank() }

    /**
     * The channel's programmes from now on. Without an imported guide, Stalker and Xtream
     * channels are asked for their own.
     */
    suspend fun guide(row: ContentEntity): List<ProgrammeEntity> = withContext(Dispatchers.IO) {
        // A channel is looked up by its EPG id, or by its provider id when the EPG id is blank.
        val channel = row.epgId.ifBlank { row.providerId }
        val cached = epgGeneration(row.sourceId)?.let { dao.guide(it, channel, System.currentTimeMillis(), 48) }.orEmpty()
        // Stored programmes win. Rows that are not LIVE, or that have no provider id, never ask
        // the provider, even when the result is empty.
        if (cached.isNotEmpty() || row.kind != "LIVE" || row.providerId.isBlank()) return@withContext cached
        val results = ArrayList<ProgrammeEntity>()
        // The provider calls below fill results through this sink.
        val sink = ChannelGuideSink(row, results)
        val provider = providers.getValue(config(row.sourceId).protocol)
        // Stalker is asked with a signed-in session for only this channel's id, and Xtream for its
        // short EPG. Any other provider gets the empty stored result.
        when (provider) {
            is StalkerProvider -> provider.epg(session(row.sourceId, provider), sink, liveChannelIds = { listOf(row.providerId) })
            is XtreamProvider -> provider.shortEpg(config(row.sourceId), row.providerId, sink)
            else -> return@withContext cached
        }
        // The collected programmes are returned in order of start time.
        results.sortedBy { it.startsAt }
    }

    /** The channel's programmes between [fromMs] and [untilMs], for the guide by day. */
    suspend fun guideWindow(row: ContentEntity, fromMs: Long, untilMs: Long): List<ProgrammeEntity> =
        withContext(Dispatchers.IO) {
            // Unlike guide, this never asks the provider; without an imported guide the window is
            // empty.
            val generation = epgGeneration(row.sourceId) ?: return@withContext emptyList()
            dao.guideWindow(generation, row.epgId.ifBlank { row.providerId }, fromMs, untilMs, 500)
        }

    suspend fun currentProgramme(row: ContentEntity): ProgrammeEntity? = withContext(Dispatchers.IO) {
        epgGeneration(row.sourceId)?.let { dao.currentProgramme(it, row.epgId.ifBlank { row.providerId }, System.currentTimeMillis()) }
    }

    suspend fun nextProgramme(row: ContentEntity): ProgrammeEntity? = withContext(Dispatchers.IO) {
        epgGeneration(row.sourceId)?.let { dao.nextProgramme(it, row.epgId.ifBlank { row.providerId }, System.currentTimeMillis()) }
    }

    /** A past day of the channel's archive; empty where the source keeps none. */
    suspend fun archivedGuideDay(row: ContentEntity, day: LocalDate): List<ProgrammeEntity> = withContext(Dispatchers.IO) {
        // Only LIVE rows that have a provider id, on Stalker sources, can have an archive.
        if (row.kind != "LIVE" || row.providerId.isBlank()) return@withContext emptyList()
        val config = config(row.sourceId)
        val stalker = providers[config.protocol] as? StalkerProvider ?: return@withContext emptyList()
        try {
            val id = row.epgId.ifBlank { row.providerId }
            stalker.archivedGuideDay(session(row.sourceId, stalker), row.providerId, day).map {
                // Programmes take the row's generation and the channel key used by the guide,
                // although the portal is queried by provider id.
                ProgrammeEntity(row.generation, id, it.startsAt, it.endsAt, it.title, it.description)
            }
        } catch (e: CancellationException) {
            // Cancellation passes through unchanged before the ProviderFailure check.
            throw e
        } catch (failure: ProviderFailure) {
            // Providers without a usable archive yield an empty guide instead of an error.
            if (failure.reason in setOf(ProviderFailure.Reason.UNSUPPORTED, ProviderFailure.Reason.EMPTY, ProviderFailure.Reason.FORMAT) ||
                (failure.reason == ProviderFailure.Reason.HTTP &&
                    failure.httpCode in setOf(404, 405)
                )
            ) emptyList() else throw failure
        }
    }

    // Browsing

    fun feeds(source: String): Flow<List<FeedEntity>> = browse.feeds(source)

    fun publishedSourceFeeds(): Flow<List<FeedEntity>> = dao.publishedSourceFeeds()

    fun attempts(source: String): Flow<List<SyncAttemptEntity>> = dao.attempts(source)

    fun attemptsAcrossSources(): Flow<List<SyncAttemptEntity>> = dao.attemptsAcrossSources()

    fun seriesMetadata(source: String, series: String): Flow<SeriesMetadataEntity?> = browse.seriesMetadata(source, series)

    fun metadataFeed(source: String, module: String): Flow<FeedEntity?> = browse.metadataFeed(source, module)

    fun categories(generation: String, hideAdult: Boolean = false): Flow<PagingData<CategoryEntity>> =
        browse.categories(generation, hideAdult)

    fun contents(generation: String, category: String, query: String, hideAdult: Boolean = false): Flow<PagingData<ContentEntity>> =
        browse.contents(generation, category, query, hideAdult)

    fun search(source: String, query: String, hideAdult: Boolean = false): Flow<PagingData<ContentEntity>> =
        browse.search(source, query, hideAdult)

    fun seasons(generation: String, parent: String, hideAdult: Boolean = false): Flow<PagingData<SeasonRow>> =
        browse.seasons(generation, parent, hideAdult)

    fun episodes(
        generation: String, parent: String, season: Int = -1, natural: Boolean = false, seasonKey: String = "", hideAdult: Boolean = false,
    ): Flow<PagingData<ContentEntity>> = browse.episodes(generation, parent, season, natural, seasonKey, hideAdult)

    fun portalCategory(source: String, module: String, category: String): Flow<PortalCategoryEntity?> =
        browse.portalCategory(source, module, category)

    fun diagnosticClearedAt(source: String): Flow<Long?> = browse.diagnosticClearedAt(source)

    fun activityVersion(source: String): Flow<Int> = browse.activityVersion(source)

    suspend fun categoryExists(generation: String, category: String): Boolean = browse.categoryExists(generation, category)

    suspend fun categoryName(generation: String, category: String): String = browse.categoryName(generation, category)

    /** Other rows of the row's category and kind. */
    suspend fun relatedInCategory(row: ContentEntity, limit: Int): List<ContentEntity> =
        browse.relatedInCategory(row.generation, row.categoryId, row.kind, row.id, limit)

    /** The channel before or after [row] in its generation. */
    suspend fun adjacent(row: ContentEntity, next: Boolean, hideAdult: Boolean): ContentEntity? = withContext(Dispatchers.IO) {
        // The neighbour is found by ordinal within the row's own generation.
        if (next) dao.next(row.generation, row.ordinal, hideAdult)
        else dao.previous(row.generation, row.ordinal, hideAdult)
    }

    suspend fun nextEpisode(row: ContentEntity, hideAdult: Boolean): ContentEntity? = withContext(Dispatchers.IO) {
        dao.nextEpisode(row.generation, row.parentKey, row.season, row.episode, row.ordinal, hideAdult)
    }

    /** Imports the series's seasons and episodes when they are not there yet. */
    suspend fun importSeriesTree(source: String, series: ContentEntity): SeriesTreeStore.TreeOutcome = withContext(Dispatchers.IO) {
        // Tree imports are refused with a STORAGE failure while a refresh is requested for the
        // source, or once the series row's generation is marked obsolete.
        if (coordinator.isRequested(source) || obsolete(source).contains(series.generation)) {
            throw ProviderFailure(
                reason = ProviderFailure.Reason.STORAGE,
                evidence = "cache-obsoleta-actualizacao",
            )
        }
        // Recovery is awaited only while the coordinator has not yet reported it done.
        if (!coordinator.recovered) {
            ensureRecovered()
        }
        val provider = providers.getValue(config(source).protocol)
        // M3U series carry their episodes in the catalogue itself.
        if (provider is M3uProvider) return@withContext SeriesTreeStore.TreeOutcome.Ready
        seriesTrees.importTree(source, series, session(source, provider), provider)
    }

    /** A movie's synopsis, from the row or asked of the source; "" when there is none. */
    suspend fun movieSynopsis(row: ContentEntity): String = withContext(Dispatchers.IO) {
        // The source is asked only for a MOVIE row with no stored description that still exists in
        // its generation; every other case returns without a network call.
        if (row.kind != "MOVIE") return@withContext ""
        if (row.description.isNotBlank()) return@withContext row.description
        if (!dao.contentExists(row.generation, row.id)) return@withContext ""
        val provider = providers.getValue(config(row.sourceId).protocol)
        // O Stalker precisa de uma sessão autenticada antes de pedir a sinopse.
        val source = session(row.sourceId, provider)
        // The answer is trimmed and capped at 3,000 characters.
        provider.movieSynopsis(source, toItem(row)).trim().take(3000)
    }

    // Activity

    fun activity(source: String, favourites: Boolean, hideAdult: Boolean = false): Flow<PagingData<ContentEntity>> =
        activityStore.activity(source, favourites, hideAdult)

    suspend fun recentByKind(source: String, kind: String, limit: Int, hideAdult: Boolean = false): List<ContentEntity> =
        activityStore.recentByKind(source, kind, limit, hideAdult)

    /** Toggles the row's favourite flag. */
    suspend fun favourite(row: ContentEntity) = activityStore.favourite(row)

    suspend fun isFavourite(row: ContentEntity): Boolean = activityStore.isFavourite(row)

    /** The saved resume position, 0 when there is none. */
    suspend fun position(row: ContentEntity): Long = activityStore.position(row)

    suspend fun markPlayed(row: ContentEntity) = activityStore.markPlayed(row)

    suspend fun played(row: ContentEntity, position: Long = 0) = activityStore.played(row, position)

    // Playback

    /** The stored row as the providers know it, with its decrypted playback. */
    internal suspend fun toItem(row: ContentEntity): CatalogItem {
        // The stored request is decrypted and then parsed with Gson. The category name is left
        // empty, and a missing header map or poster becomes empty. ContentKind.valueOf throws for
        // a kind name it does not know.
        val request = gson.fromJson(secrets.open(row.encryptedPlayback), PlaybackRequest::class.java)
        return CatalogItem(
            key = row.id,
            providerId = row.providerId,
            categoryKey = row.categoryId,
            categoryName = "",
            name = row.name,
            kind = ContentKind.valueOf(row.kind),
            ordinal = row.ordinal,
            playback = request.url,
            headers = request.headers.orEmpty(),
            epgId = row.epgId,
            description = row.description,
            parentKey = row.parentKey,
            season = row.season,
            episode = row.episode,
            poster = request.poster.orEmpty(),
            stalker = request.stalker,
            adult = row.adult,
        )
    }

    /** Resolves the row's stream, marking each step on [trace]. */
    suspend fun playback(row: ContentEntity, trace: PlaybackTrace? = null): PlaybackRequest =
        withContext(Dispatchers.IO + StalkerObservation(trace?.portal ?: StalkerMetrics(), trace?.portalTransfer ?: TransferMetrics())) {
            // The trace marks CONFIG, SESSION, LOCAL and RESOLVED in that order; RESOLVED is
            // marked only when resolve returns.
            val provider = providers.getValue(config(row.sourceId).protocol)
            trace?.mark(PlaybackTrace.Stage.CONFIG)
            val config = session(row.sourceId, provider)
            trace?.mark(PlaybackTrace.Stage.SESSION)
            val item = toItem(row)
            trace?.mark(PlaybackTrace.Stage.LOCAL)
            provider.resolve(config, item).also { trace?.mark(PlaybackTrace.Stage.RESOLVED) }
        }

    /** Whether the source offers replay at all. */
    suspend fun replaySupport(source: String): Boolean = withContext(Dispatchers.IO) {
        val config = config(source)
        // Only ReplaySupport.AVAILABLE counts; any other answer gives false.
        providers.getValue(config.protocol).replaySupport(config) == ReplaySupport.AVAILABLE
    }

    /** Whether this channel can replay past programmes. Non-LIVE rows always return false. */
    suspend fun replaySupport(row: ContentEntity?): Boolean = if (row == null || row.kind != "LIVE") false else withContext(Dispatchers.IO) {
        val source = config(row.sourceId)
        val stalkerGuideHint = source.protocol == Protocol.STALKER &&
            toItem(row).stalker?.archiveAvailable == true
        // Only Xtream sources look up the Xtream provider; its per-channel answer is final.
        val provider = if (source.protocol == Protocol.XTREAM) providers.getValue(Protocol.XTREAM) else null
        // The checks run in order. A Stalker row whose stored request says its archive is
        // available is accepted without a network call. Otherwise, an Xtream source answers per
        // channel, and all other cases, including Stalker rows without that flag, fall back to the
        // source-wide check.
        if (stalkerGuideHint) true
        else if (provider is XtreamProvider) provider.channelReplaySupported(source, row.providerId)
        else replaySupport(row.sourceId)
    }

    /** Resolves a past programme of a live channel. */
    suspend fun replay(row: ContentEntity, programme: ProgrammeEntity, trace: PlaybackTrace? = null): PlaybackRequest =
        withContext(Dispatchers.IO + StalkerObservation(trace?.portal ?: StalkerMetrics(), trace?.portalTransfer ?: TransferMetrics())) {
            val provider = providers.getValue(config(row.sourceId).protocol)
            val config = session(row.sourceId, provider)
            // Replay marks only SESSION and RESOLVED; there are no CONFIG or LOCAL marks as in
            // playback.
            trace?.mark(PlaybackTrace.Stage.SESSION)
            provider.resolveReplay(
                config, toItem(row),
                Programme(programme.channelId, programme.startsAt, programme.endsAt, programme.title, programme.description),
            ).also { trace?.mark(PlaybackTrace.Stage.RESOLVED) }
        }

    /** The poster or logo request of a row; null when it has none. */
    suspend fun artworkRequest(row: ContentEntity): ArtworkRequest? = withContext(Dispatchers.IO) {
        val item = toItem(row)
        // A blank poster gives null, so no config is loaded.
        if (item.poster.isBlank()) return@withContext null
        val config = config(row.sourceId)
        val provider = providers[config.protocol]
        val url = item.poster.toHttpUrlOrNull()
        // Portal artwork needs the portal's own headers.
        val headers = if (provider is StalkerProvider && url != null) provider.artworkHeaders(config, url) else emptyMap()
        ArtworkRequest(item.poster, headers)
    }

    // Xtream suggestion

    fun xtreamSuggestion(source: String): Flow<FeedEntity?> = xtreamSelector.suggestionFlow(source)

    suspend fun dismissXtreamSuggestion(source: String) = withContext(Dispatchers.IO) { xtreamSelector.dismissSuggestion(source) }

    /** Sets how a conversion to Xtream is confirmed during a sync. */
    fun setXtreamConfirmationGate(gate: suspend (String, SourceConfig) -> Boolean) {
        // The gate is read by userConfirmed on each conversion check, so a gate set here applies
        // to the next check.
        xtreamGate = gate
    }

    /** Records how the confirmation was answered, in the journal of the sync that asked. */
    fun reportXtreamDialogVerdict(verdict: String) {
        xtreamVerdict = verdict
    }

    // Diagnostics

    /** Checks the source's server without touching its catalogue. */
    suspend fun verifyServer(source: String, metrics: TransferMetrics, portal: StalkerMetrics) =
        withContext(Dispatchers.IO + StalkerObservation(portal, metrics)) {
            val config = config(source)
            providers.getValue(config.protocol).verify(config)
        }

    /** Deletes the source's attempts and records when this clear happened. */
    suspend fun clearDiagnostics(source: String) = withContext(Dispatchers.IO) {
        // While a refresh is requested for the source, check throws IllegalStateException and
        // nothing is deleted.
        check(!coordinator.isRequested(source))
        dao.deleteAttempts(source)
        // The clear time is saved after the attempts are deleted.
        dao.saveDiagnosticClear(DiagnosticClearEntity(source, System.currentTimeMillis()))
    }

    // Backup and transfer

    /** The sources, activity and preferences a backup carries; passwords are left out. */
    suspend fun captureBackupPayload(
        lastSource: String?,
        hideAdult: Boolean,
        resumePlayback: Boolean,
        defaultEpgUrl: String?,
    ): BackupPayloadV1 = withContext(Dispatchers.IO) {
        val sources = dao.sourceSnapshot()
        // More than 250 sources, or more than 100,000 activity rows below, make require throw
        // IllegalArgumentException before any config is decrypted.
        require(sources.size <= 250) {
            "Demasiadas fontes para o formato de backup actual."
        }
        val retainedSources = sources.mapTo(HashSet()) { it.id }
        val activity = dao.activitySnapshotForBackup()
        require(activity.size <= 100000) {
            "Demasiadas entradas de favoritos/histórico para o backup."
        }
        // Each stored config is decrypted and parsed. An unparsable config, or a protocol that
        // differs from the row's, aborts the whole capture.
        val exported = sources.map {
            val config = gson.fromJson(
                secrets.open(it.encryptedConfig), SourceConfig::class.java,
            ) ?: throw IllegalArgumentException("Configuração local inválida.")
            check(config.protocol.name == it.protocol) { "Configuração local incoerente." }
            // The exported JSON carries the config with its password blanked.
            BackupSourceV1(it.id, it.name, it.protocol, gson.toJson(config.copy(password = "")), it.ordinal)
        }
        BackupPayloadV1(
            BackupPayloadCodecV1.SCHEMA_VERSION,
            System.currentTimeMillis(),
            exported,
            activity.filter { it.sourceId in retainedSources }.map {
                BackupActivityV1(it.sourceId, it.contentId, it.favourite, it.lastPlayed, it.positionMs)
            },
            BackupPreferencesV1(
                lastSource.orEmpty().takeIf { it in retainedSources }.orEmpty(),
                hideAdult, resumePlayback, defaultEpgUrl.orEmpty(),
            ),
        )
    }

    /**
     * Replaces every source, catalogue, guide, journal and activity row with the backup's sources
     * and activity. Catalogues are rebuilt by the next sync.
     */
    suspend fun replaceFromBackupV2(payload: BackupPayloadV1) = withContext(Dispatchers.IO) {
        // The payload is validated, and every configuration is sealed, before the transaction
        // opens.
        BackupPayloadCodecV1.validateForReplacement(payload)
        val rows = payload.sources.map {
            // Each restored source gets a new random UUID in its last field.
            SourceEntity(it.id, it.name, it.protocol, secrets.seal(it.configurationJson), it.ordinal, UUID.randomUUID().toString())
        }
        // Every table is cleared and refilled in one transaction, so a failure part way leaves the
        // previous data in place.
        db.withTransaction {
            dao.restoreClearProgrammes()
            dao.restoreClearContents()
            dao.restoreClearCategories()
            dao.restoreClearPortalPages()
            dao.restoreClearPortalCategories()
            dao.restoreClearFeeds()
            dao.restoreClearAttempts()
            dao.restoreClearSeriesMetadata()
            dao.restoreClearM3uValidators()
            dao.restoreClearDiagnostics()
            dao.restoreClearActivity()
            dao.restoreClearSources()
            rows.forEach { dao.saveSource(it) }
            payload.activity.forEach {
                dao.saveActivity(ActivityEntity(it.sourceId, it.contentId, it.favourite, it.lastPlayed, it.positionMs))
            }
        }
    }

    /** The chosen sources with their names and full configurations, for a source transfer. */
    suspend fun portalSelectedSources(ids: List<String>): List<PortalIncomingSourceV1> = withContext(Dispatchers.IO) {
        ids.map { id ->
            val row = dao.source(id) ?: throw ProviderFailure(ProviderFailure.Reason.INVALID_CONFIG)
            PortalIncomingSourceV1(row.name, sourceConfigs.load(id))
        }
    }

    /** Applies received sources to this database. */
    fun portalSourceImporter() = PortalSourceImporterV1(db, secrets)
}
