package pt.liga.iptv.repository

import androidx.room.withTransaction
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import pt.liga.iptv.domain.CatalogItem
import pt.liga.iptv.domain.CatalogSink
import pt.liga.iptv.domain.Module
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.domain.stableKey
import pt.liga.iptv.persistence.CategoryEntity
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.FeedEntity
import pt.liga.iptv.persistence.LigaDatabase
import pt.liga.iptv.persistence.PortalCategoryEntity
import pt.liga.iptv.persistence.PortalPageEntity
import pt.liga.iptv.providers.AdaptivePortal
import pt.liga.iptv.providers.ParallelMetadata
import pt.liga.iptv.providers.ProcessingMetrics
import pt.liga.iptv.providers.StalkerMetrics
import pt.liga.iptv.providers.StalkerObservation
import pt.liga.iptv.providers.StalkerProvider
import pt.liga.iptv.providers.TransferMetrics

/**
 * Imports a Stalker portal's catalogue module by module, category by category and page by page.
 * Each module keeps a checkpoint (the STAGING:<module> feed with the discovered categories and one
 * IMPORT:<module> cursor per category), so an interrupted sync resumes at the next page of each
 * unfinished category.
 */
class IntegralStalkerImporter(
    internal val db: LigaDatabase,
    internal val generationStore: GenerationStore,
    internal val journal: (String) -> SyncJournal?,
    private val setStatus: (String, SyncStatus?) -> Unit,
    private val integralSinkFactory: (String, Module, Boolean) -> IntegralStalkerSinkFactory,
    private val toItem: suspend (ContentEntity) -> CatalogItem,
    private val publishTitles: suspend (String, String) -> Unit,
) {
    internal val dao = db.dao()
    private val checkpoints = IntegralStalkerCheckpoints(db, generationStore)

    /** Paces the portal's page requests across the workers of one import. */
    private val gate = AdaptivePortal()

    /** Imports live, movies and series of [source]; movies and series titles are then published. */
    suspend fun run(source: String, provider: StalkerProvider, connection: SourceConfig, modules: List<Module> = Module.entries) {
        val revision = dao.source(source)?.configurationRevision
            ?: throw ProviderFailure(ProviderFailure.Reason.INVALID_CONFIG, evidence = "source-changed")
        modules.forEach { module ->
            val result = journal(source)?.details?.modules?.get(module.name) ?: ModuleResult()
            try {
                importModule(source, provider, connection, module, revision, result)
            } catch (cancelled: CancellationException) {
                // The checkpoint stays, so the next sync resumes from it.
                throw cancelled
            } catch (error: Exception) {
                // A failed module keeps its checkpoint and its published cache; the error is
                // recorded and the next module runs.
                result.error = result.error.ifBlank { CatalogRepository.safeError(error) }
                generationStore.recordFailure(source, module.name, CatalogRepository.safeError(error))
                // A module the portal does not offer has no checkpoint worth resuming.
                if (error is ProviderFailure && error.reason == ProviderFailure.Reason.UNSUPPORTED) {
                    removeStaleRows(source, module, "IMPORT:${module.name}", "STAGING:${module.name}")
                }
                if (error is ProviderFailure && error.reason in setOf(ProviderFailure.Reason.AUTH, ProviderFailure.Reason.INVALID_CONFIG)) throw error
            }
        }
        if (Module.MOVIES in modules || Module.SERIES in modules) publishSourceTitles(source)
    }

    private suspend fun publishSourceTitles(source: String) {
        // Throws NullPointerException if no row exists for this source.
        val current = dao.source(source)!!
        val configRevision = current.configurationRevision
        publishTitles(source, configRevision)
    }

    private suspend fun importModule(
        source: String,
        provider: StalkerProvider,
        connection: SourceConfig,
        module: Module,
        revision: String,
        result: ModuleResult,
    ) {
        val internal = "IMPORT:${module.name}"
        result.integral = true
        journal(source)?.phase("transferencia")
        setStatus(source, SyncStatus(source, module.name, 0))
        val discovery = StalkerCategoryDiscovery(module, maxBytes = 8L * 1024L * 1024L)
        val prepared = checkpoints.prepare(source, module, revision) {
            provider.categories(connection, module, discovery::rememberVirtual) { category, remote ->
                discovery.accept(category, remote)
            }
            discovery.snapshot()
        }
        val done = prepared.cursors.filter { it.complete }.mapTo(HashSet()) { it.categoryId }
        val pending = dao.categorySnapshot(prepared.stage.generation).filterNot { it.id in done }
        // Only the one virtual category stands when the portal listed none of its own.
        val global = prepared.cursors.singleOrNull()?.categoryId == stableKey("stalker-global", module.name)
        result.method = if (global) "global" else "categorias"
        result.discovered = prepared.cursors.size
        result.completed = done.size
        result.pending = pending.size
        val fatal = AtomicReference<ProviderFailure?>()
        val recoverableFailure = AtomicReference<ProviderFailure?>()
        coroutineScope {
            runWorkers(
                module, pending, recoverableFailure, source, fatal, internal,
                integralSinkFactory(source, module, global), provider, connection, global, Mutex(), module.name, result,
            )
        }
        fatal.get()?.let { failure ->
            if (module == Module.LIVE && failure.reason == ProviderFailure.Reason.PAGINATION) {
                recoverLive(source, provider, connection, revision, internal, prepared)
                return
            }
            throw failure
        }
        recoverableFailure.get()?.let { throw it }
        publishModule(source, module, revision, internal, prepared.stage)
        result.titlesComplete = true
        // Seasons and episodes are imported when a series is opened.
        if (module == Module.SERIES) result.metadataState = "ON_DEMAND"
    }

    private suspend fun CoroutineScope.runWorkers(module: Module, pending: List<CategoryEntity>, recoverableFailure: AtomicReference<ProviderFailure?>, source: String, fatal: AtomicReference<ProviderFailure?>, internal: String, sinks: IntegralStalkerSinkFactory, provider: StalkerProvider, connection: SourceConfig, global: Boolean, progressMutex: Mutex, candidateModule: String, result: ModuleResult) {
        val next = AtomicInteger(); val parallel = ParallelMetadata(); val categoryFailures = ConcurrentHashMap<String, ProviderFailure>()
        val workerCount = StalkerCatalogueConcurrencyPolicy.workers(module, pending.size, Runtime.getRuntime().maxMemory())
        // Each worker pulls the next pending category until the list is exhausted or a fatal failure occurs
        val workers = List(workerCount) { launch {
            val observation = StalkerObservation(StalkerMetrics(), TransferMetrics()); val local = ProcessingMetrics()
            // Each index is handed to exactly one worker. The fatal flag is checked only before taking
            // the next category, so categories already in progress still finish.
            try { withContext(observation + parallel) { while (fatal.get() == null) { val i = next.getAndIncrement(); if (i >= pending.size) break
                try { acquire(source, internal, sinks, provider, connection, module, global, progressMutex, candidateModule, result, pending[i], metrics = local) } catch (e: ProviderFailure) {
                    // Auth, config, storage and pagination failures stop every worker, and a later one
                    // overwrites an earlier one. Other failures are recorded under the category id so
                    // the remaining categories still run.
                    if (e.reason in setOf(ProviderFailure.Reason.AUTH, ProviderFailure.Reason.INVALID_CONFIG, ProviderFailure.Reason.STORAGE) || e.reason == ProviderFailure.Reason.PAGINATION) fatal.set(e) else categoryFailures[pending[i].id] = e
                } } }
            // Worker metrics are merged into the journal even when the worker is cancelled
            } finally { withContext(NonCancellable) { mergeSourceJournal(source, observation, local) } }
        } }
        // All workers must finish before categoryFailures is read, or the failure count could be
        // short.
        workers.forEach { it.join() }
        if (categoryFailures.isNotEmpty()) {
            // ConcurrentHashMap order is unspecified, so "first" is an arbitrary failure, not the
            // earliest.
            val first = categoryFailures.values.first(); recoverableFailure.set(first)
            // An existing error message is kept. A module without an entry is skipped here.
            journal(source)?.details?.modules?.get(module.name)?.let { it.error = it.error.ifBlank { "${categoryFailures.size} categorias falharam; a cache anterior foi preservada. ${CatalogRepository.safeError(first)}" } }
        }
    }

    /** Merges the worker's observation and processing metrics into the source's journal, if any. */
    private suspend fun mergeSourceJournal(
        source: String,
        observation: StalkerObservation,
        metrics: ProcessingMetrics,
    ): Unit? = journal(source)?.mergeWorker(observation, metrics)

    /**
     * Pages one category from its cursor to its end: a producer fetches pages ahead into their own
     * stages while each fetched page is committed to the cursor's generation in turn.
     */
    internal suspend fun acquire(
        source: String,
        internal: String,
        sinks: IntegralStalkerSinkFactory,
        provider: StalkerProvider,
        connection: SourceConfig,
        module: Module,
        global: Boolean,
        progressMutex: Mutex,
        candidateModule: String,
        result: ModuleResult,
        category: CategoryEntity,
        metrics: ProcessingMetrics,
    ) = coroutineScope {
        val start = dao.portalCategory(source, internal, category.id) ?: return@coroutineScope
        if (start.complete) return@coroutineScope
        // The first committed page of a category gets a fresh generation, and later pages reuse it.
        val generation = start.generation.ifBlank { UUID.randomUUID().toString() }
        val cursor = Ref.ObjectRef<PortalCategoryEntity>().apply { element = start }
        val prefetch = ArrayBlockingQueue<Fetched>(2)
        val producerDone = AtomicBoolean()
        val failure = AtomicReference<Throwable?>()
        val producer = launch(Dispatchers.IO) {
            globalWindowedProducer(
                start, coroutineContext[ParallelMetadata] ?: ParallelMetadata(), failure, producerDone, sinks, metrics,
                gate, prefetch, provider, connection, module, start.remoteId,
            )
        }
        try {
            while (!cursor.element.complete) {
                currentCoroutineContext().ensureActive()
                // Polls instead of blocking, so the loop keeps checking cancellation and whether
                // the producer has finished.
                val fetched = prefetch.poll(50, TimeUnit.MILLISECONDS)
                if (fetched == null) {
                    if (producerDone.get() && prefetch.isEmpty()) {
                        failure.get()?.let { throw it }
                        throw ProviderFailure(ProviderFailure.Reason.PAGINATION, evidence = "global-window-ended-early")
                    }
                    continue
                }
                try {
                    val started = System.nanoTime()
                    db.withTransaction {
                        commitFetchedPage(
                            fetched.stage, fetched.page, fetched.report, generation, global, cursor,
                            received = cursor.element.received + fetched.report.rows,
                            limit = fetched.report.total,
                        )
                    }
                    metrics.stalkerPageCommitNs += System.nanoTime() - started
                    metrics.stalkerPageTransactions++
                } finally {
                    // Each fetched stage is released once, after its commit or its failure.
                    withContext(NonCancellable) { releaseStage(fetched.stage) }
                }
                progressMutex.withLock { progress(source, internal, result, candidateModule) }
            }
        } finally {
            // The producer may be waiting on a full queue: it is cancelled, the queue drained
            // until it has ended (or never started), and the stages still queued are released.
            producer.cancel()
            withContext(NonCancellable) {
                while (!producer.isCompleted || prefetch.isNotEmpty()) {
                    prefetch.poll(50, TimeUnit.MILLISECONDS)?.let { releaseStage(it.stage) }
                }
            }
        }
    }

    private suspend fun CoroutineScope.globalWindowedProducer(
        startCursor: PortalCategoryEntity,
        metadata: ParallelMetadata,
        failure: AtomicReference<Throwable?>,
        producerDone: AtomicBoolean,
        sinks: IntegralStalkerSinkFactory,
        local: ProcessingMetrics,
        gate: AdaptivePortal,
        prefetch: ArrayBlockingQueue<Fetched>,
        provider: StalkerProvider,
        config: SourceConfig,
        module: Module,
        remoteCategory: String,
    ) {
        /*
         * PT: O produtor apenas pagina a categoria e prepara os stages para a fila de prefetch.
         * EN: The producer only pages the category and prepares stages for the prefetch queue.
         */
        var page = startCursor.nextPage
        var offset = startCursor.received
        try {
            withContext(metadata) {
                while (true) {
                    currentCoroutineContext().ensureActive()
                    // A fresh stage id per page keeps each page's rows apart.
                    val stage = UUID.randomUUID().toString()
                    val sink = sinks.create(stage, maxRows = null, aggregate = local)
                    val report =
                        gate.run(metadata) {
                            provider.categoryPage(
                                config,
                                module,
                                remoteCategory,
                                page,
                                offset,
                                sink,
                            )
                        }
                    // Flush before queueing, so a consumer taking this entry finds the stage rows
                    // written.
                    sink.flush()
                    // put blocks while the queue is full, holding the producer to the consumer's pace.
                    prefetch.put(Fetched(page, offset, stage, report))
                    val total = report.total
                    // Stop once offset plus rows reaches total (e.g. 40 + 20 against 60), or on any
                    // empty page, which also ends paging when total is null.
                    if ((total != null && offset + report.rows >= total) || report.rows == 0) {
                        break
                    }
                    offset += report.rows
                    page++
                }
            }
        } catch (error: Throwable) {
            failure.set(error)
        } finally {
            // Set in finally, after success, failure or cancellation, so the consumer always learns
            // paging has ended.
            producerDone.set(true)
        }
    }

    /** Commits one fetched page: its rows move into the category's generation and the cursor advances. */
    private suspend fun commitFetchedPage(
        stage: String,
        page: Int,
        report: StalkerProvider.BrowsePage,
        generation: String,
        global: Boolean,
        cursor: Ref.ObjectRef<PortalCategoryEntity>,
        received: Int,
        limit: Int?
    ) {
        // Both checks run before anything is moved or saved, so a rejected page leaves this generation
        // and the caller's cursor unchanged.
        if (dao.duplicateProviders(stage) > 0) {
            throw ProviderFailure(
                ProviderFailure.Reason.PAGINATION,
                evidence = "duplicate-identifiers",
            )
        }
        if (dao.overlapsPreviousPortalPage(stage, generation)) {
            throw ProviderFailure(
                ProviderFailure.Reason.PAGINATION,
                evidence = "duplicate-identifiers",
            )
        }
        dao.moveIntegralCategory(stage, generation, 0)
        if (global) {
            dao.insertCategories(dao.categorySnapshot(stage).map { item -> item.copy(generation = generation) })
        }
        // An empty page stores no page entry yet still advances the cursor.
        if (report.rows > 0) {
            dao.savePortalPage(
                PortalPageEntity(generation, page, report.digest, report.rows)
            )
        }
        // -1 marks an unknown total. With limit 120, received 120 completes; with no limit, only an
        // empty page does.
        val total = limit ?: -1
        // Done once the reported total is reached or a page comes back empty.
        val complete = limit != null && received >= limit || report.rows == 0
        // The caller's cursor is advanced before it is stored.
        cursor.element = cursor.element.copy(
            generation = generation,
            nextPage = page + 1,
            received = received,
            total = total,
            complete = complete,
            lastDigest = report.digest,
            error = ""
        )
        dao.savePortalCategory(cursor.element)
    }

    /**
     * Only generationStore is touched for this stage; no dao call is made.
     */
    private suspend fun releaseStage(
        stage: String
    ) {
        generationStore.removeGeneration(stage)
    }

    /** Reports the module's paging progress to the status and the journal. */
    private suspend fun progress(source: String, internal: String, result: ModuleResult, candidateModule: String) {
        val row = dao.portalProgress(source, internal)
        result.received = row.received
        result.completed = row.completed
        result.expected = row.expected
        result.categoriesConfirmed = row.completed
        setStatus(source, SyncStatus(source, candidateModule, row.received))
        journal(source)?.received(candidateModule, row.received)
        coroutineContext[ParallelMetadata]?.let { updateWaitingStatus(source, it, result) }
    }

    private suspend fun updateWaitingStatus(
        source: String,
        parallelContext: ParallelMetadata,
        result: ModuleResult,
    ) {
        // Any positive waiting count sets the flag, and zero clears it.
        journal(source)?.stalker?.waiting = parallelContext.waiting.get() > 0
        if (journal(source)?.stalker?.waiting == true) {
            setStatus(
                source,
                SyncStatus(
                    source = source,
                    module = "A aguardar limite do portal",
                    received = result.received,
                ),
            )
        }
        // Saved even when not waiting, so a cleared flag persists too.
        journal(source)?.save()
    }

    private suspend fun removeStaleRows(
        source: String,
        module: Module,
        internalModule: String,
        checkpoint: String,
    ) {
        // Read before the delete below, so each row's generation id is still known when it is removed
        // afterwards.
        val rows = dao.portalCategories(source).filter { it.module == internalModule }
        generationStore.discardStagedGlobal(source, module)
        dao.deletePortalModule(source, internalModule)
        rows.forEach { row ->
            if (row.generation.isNotBlank()) {
                generationStore.removeGeneration(row.generation)
            }
        }

        val checkpointRow = dao.feed(source, checkpoint)
        // Blank generations are skipped here, as for the category rows.
        checkpointRow?.generation?.takeIf { it.isNotBlank() }?.let { generationStore.removeGeneration(it) }
        dao.deleteFeed(source, checkpoint)

        if (module != Module.SERIES) return

        // Staged episode feeds only exist for the series module.
        dao.sourceFeeds(source)
            .filter { it.module.startsWith("STAGING:EPISODES:") }
            .forEach { feed ->
                dao.deleteFeed(source, feed.module)
                generationStore.removeGeneration(feed.generation)
            }
    }

    /**
     * Joins the categories' generations into one, in category order, publishes it (LIVE as the
     * live feed, movies and series as the title publisher's input) and clears the checkpoint.
     */
    private suspend fun publishModule(source: String, module: Module, revision: String, internal: String, stage: FeedEntity) {
        val started = System.nanoTime()
        db.withTransaction {
            // A source reconfigured during the import publishes nothing.
            if (dao.source(source)?.configurationRevision != revision) {
                throw ProviderFailure(ProviderFailure.Reason.INVALID_CONFIG, evidence = "source-changed")
            }
            val cursors = dao.portalModuleCategories(source, internal).associateBy { it.categoryId }
            val categories = dao.categorySnapshot(stage.generation)
            val target = UUID.randomUUID().toString()
            val known = categories.mapTo(HashSet()) { it.id }
            dao.insertCategories(categories.map { it.copy(generation = target) })
            var offset = 0
            categories.mapNotNull { cursors[it.id] }.filter { it.generation.isNotBlank() }.forEach { cursor ->
                dao.copyIntegralCategory(cursor.generation, target, offset)
                // A global page brings its own categories; those not discovered are added once.
                dao.categorySnapshot(cursor.generation).filter { known.add(it.id) }
                    .takeIf { it.isNotEmpty() }?.let { rows -> dao.insertCategories(rows.map { it.copy(generation = target) }) }
                offset += cursor.received
            }
            val feed = if (module == Module.LIVE) "LIVE" else "INPUT:${module.name}"
            generationStore.activateContents(source, feed, target, dao.rootCount(target), previous = dao.feed(source, feed))
            cursors.values.map { it.generation }.filter { it.isNotBlank() }.distinct().forEach { generationStore.removeGeneration(it) }
            generationStore.removeGeneration(stage.generation)
            dao.deleteFeed(source, "STAGING:${module.name}")
            dao.deletePortalModule(source, internal)
        }
        journal(source)?.processing?.let { it.stalkerModulePublishNs += System.nanoTime() - started }
    }

    /**
     * Live pages that repeat are replaced by the portal's whole channel list, read twice: the
     * first read is stored, the second must give the same digest and the same channels.
     */
    private suspend fun recoverLive(
        source: String,
        provider: StalkerProvider,
        connection: SourceConfig,
        revision: String,
        internal: String,
        prepared: IntegralStalkerCheckpoints.Prepared,
    ) {
        val recoveryGeneration = UUID.randomUUID().toString()
        val local = ProcessingMetrics()
        val names = dao.categorySnapshot(prepared.stage.generation).associate { it.id to it.name }
        val advertised = prepared.cursors.filter { it.remoteId != "*" }.associate { it.remoteId to names[it.categoryId].orEmpty() }
        try {
            val sink = integralSinkFactory(source, Module.LIVE, true).create(recoveryGeneration, null, local)
            val first = provider.stableGlobalLiveSnapshot(connection, advertised, sink)
            sink.flush()
            // Every channel of the second read must stand as stored from the first.
            val checkSink = object : CatalogSink {
                override suspend fun category(category: pt.liga.iptv.domain.Category) = Unit

                override suspend fun canonicalKey(item: CatalogItem): String = sink.canonicalKey(item)

                override suspend fun item(item: CatalogItem) {
                    val stored = dao.globalCandidateRows(recoveryGeneration, item.categoryKey, item.providerId).singleOrNull()?.let { toItem(it) }
                    if (stored == null || stored.name != item.name || stored.playback != item.playback || stored.epgId != item.epgId) {
                        throw ProviderFailure(ProviderFailure.Reason.PAGINATION, evidence = "live-global-unstable")
                    }
                }
            }
            val second = provider.stableGlobalLiveSnapshot(connection, advertised, checkSink)
            if (second.digest != first.digest) throw ProviderFailure(ProviderFailure.Reason.PAGINATION, evidence = "live-global-unstable")
            db.withTransaction {
                recoverRepeatedLivePages(source, revision, recoveryGeneration, first, internal, prepared.cursors, prepared.stage)
            }
        } catch (error: Throwable) {
            withContext(NonCancellable) { recoverUnreferencedGeneration(recoveryGeneration) }
            throw error
        } finally {
            journal(source)?.processing?.merge(local)
        }
    }

    private suspend fun recoverRepeatedLivePages(
        source: String,
        revision: String,
        recoveryGeneration: String,
        first: StalkerProvider.GlobalLiveRecoveryProof,
        portalModule: String,
        cursors: List<PortalCategoryEntity>,
        stage: FeedEntity
    ) {
        val current = dao.source(source)
        // A deleted source (null) also fails here, so recovery never writes a feed for a changed
        // or removed configuration.
        if (current?.configurationRevision != revision) {
            throw ProviderFailure(ProviderFailure.Reason.INVALID_CONFIG, evidence = "source-changed")
        }
        // Read before the save below overwrites it, so its generation can still be released
        // afterwards.
        val previous = dao.feed(source, "LIVE")
        dao.saveFeed(
            FeedEntity(
                source,
                "LIVE",
                recoveryGeneration,
                System.currentTimeMillis(),
                first.items
            )
        )
        // Staging is cleared only after the live feed has been saved.
        dao.deleteFeed(source, "STAGING:LIVE")
        dao.deletePortalModule(source, portalModule)
        generationStore.discardStagedGlobal(source, Module.LIVE)
        // Generations written by the abandoned page cursors are no longer referenced.
        cursors.map(PortalCategoryEntity::generation)
            .filterNot(String::isNullOrBlank)
            .distinct()
            .forEach { generationStore.removePortalGeneration(it) }
        generationStore.removePortalGeneration(stage.generation)
        // Skipped when it equals recoveryGeneration, because the saved LIVE feed now points at it.
        previous?.generation
            ?.takeIf { it.isNotBlank() && it != recoveryGeneration }
            ?.let { generationStore.removePortalGeneration(it) }
    }

    private suspend fun recoverUnreferencedGeneration(recoveryGeneration: String) {
        // The generation is kept while any feed still references it.
        if (dao.feedReferences(recoveryGeneration) == 0) {
            generationStore.removeGeneration(recoveryGeneration)
        }
    }
}
