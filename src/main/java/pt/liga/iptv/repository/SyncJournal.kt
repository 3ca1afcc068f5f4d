/*
 * Records one sync attempt for a source as a database row that is rewritten as the run goes on.
 * start snapshots the source's module feeds and seeds one result per module. phase and received
 * update the row, and workers fold their metrics in under the same mutex that save holds. finish
 * checks each module against the feeds and portal progress now stored, then writes a final status.
 * start must run first, because finish compares feed generations with the snapshot it takes.
 */
package pt.liga.iptv.repository

import android.os.Debug
import com.google.gson.Gson
import pt.liga.iptv.BuildConfig
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pt.liga.iptv.domain.Module
import pt.liga.iptv.persistence.FeedEntity
import pt.liga.iptv.persistence.LigaDao
import pt.liga.iptv.persistence.SyncAttemptEntity
import pt.liga.iptv.providers.ProcessingMetrics
import pt.liga.iptv.providers.StalkerMetrics
import pt.liga.iptv.providers.StalkerObservation
import pt.liga.iptv.providers.TransferMetrics
import java.util.UUID

class SyncJournal(
    private val dao: LigaDao,
    source: String,
) {
    /**
     * The row is never mutated in place: each change replaces it with a copy, and only the id and
     * start data set here stay fixed.
     */
    private var row = SyncAttemptEntity(
        id = UUID.randomUUID().toString(),
        sourceId = source,
        startedAt = System.currentTimeMillis(),
        versionCode = BuildConfig.VERSION_CODE,
        buildId = "b3d2cfbb2bf8b12b83e8bc4ece7594a6c26ce573",
    )

    val id: String get() = row.id

    /**
     * Holds the System.nanoTime value of the last write and is only compared with other nanoTime
     * readings.
     */
    private var lastSave = 0L
    val metrics = TransferMetrics()
    val processing = ProcessingMetrics()
    private var processStarted = 0L
    private var processingDuration = 0L
    val stalker = StalkerMetrics()
    val details = AttemptDetails()
    /**
     * Stays empty until start fills it, so finish without start sees no previous generation for
     * any module.
     */
    private var old = emptyMap<String, FeedEntity>()
    private val saveMutex = Mutex()
    private val gson = Gson()

    /**
     * Shares the lock with save, so a save never serializes counters that are only half merged.
     */
    internal suspend fun mergeWorker(observation: StalkerObservation, local: ProcessingMetrics): Unit =
        saveMutex.withLock {
            stalker.merge(observation.metrics)
            metrics.merge(observation.transfer)
            processing.merge(local)
        }

    suspend fun start() {
        old = dao.moduleFeeds(row.sourceId)
            .associateBy { it.module }
        (Module.entries.map { it.name } + "EPG").forEach { module ->
            val feed = old[module]
            details.modules[module] = ModuleResult(
                confirmed = feed?.itemCount ?: 0,
                cachePreserved = feed?.generation.isNullOrEmpty()
                    .not(),
            )
        }
        save(force = true)
        // Pruning runs only after the new attempt row has been written.
        dao.pruneAttempts(row.sourceId)
    }

    suspend fun phase(value: String) {
        // The processing clock starts at the first "processamento" phase and stops at "epg". If
        // "epg" never comes, save reports the live elapsed time instead.
        if (value == "processamento" && processStarted == 0L) {
            processStarted = System.nanoTime()
        }
        if (value == "epg" && processStarted != 0L) {
            processingDuration = (System.nanoTime() - processStarted) / 1_000_000L
            processStarted = 0L
        }
        // When an error is already set, the phase being left is kept as the failed phase before
        // the row moves on.
        if (value == "epg" && details.error.isNotBlank()) details.failedPhase = row.phase
        row = row.copy(phase = value)
        save(force = true)
    }

    suspend fun received(module: String, count: Int) {
        // getOrPut also creates entries for modules that start did not seed.
        details.modules.getOrPut(module) { ModuleResult() }.received = count
        save()
    }

    suspend fun save(force: Boolean = false): Unit =
        saveMutex.withLock {
            val now = System.nanoTime()
            // Unforced saves are throttled to one every 500 ms.
            if (!force && now - lastSave < 500_000_000L) return@withLock
            // Forced saves reset the throttle window too.
            lastSave = now
            details.localStages = processing.milliseconds()
            details.m3uSeriesRoomLookups = processing.seriesRoomLookups
            details.stalkerPageTransactions = processing.stalkerPageTransactions
            if (processing.classifications.isNotEmpty()) {
                details.classificationSignals = processing.classifications
            }
            if (
                stalker.operations.isNotEmpty() ||
                stalker.renewals > 0 ||
                stalker.rateWaitMs > 0 ||
                stalker.waiting
            ) {
                // Stalker data is attached only once something was recorded. Otherwise
                // details.stalker keeps whatever it held before.
                details.stalker = stalker
            }
            val runtime = Runtime.getRuntime()
            // A running maximum of used Java heap across all saves, not the current figure.
            details.peakJavaBytes = maxOf(
                details.peakJavaBytes,
                runtime.totalMemory() - runtime.freeMemory(),
            )
            details.nativeBytes = Debug.getNativeHeapAllocatedSize()
            details.bytes = metrics.bytes
            // The order decides the source. Stalker runs use wall time from metrics. Otherwise a
            // measured transfer time is used when positive, zero outside the "transferencia"
            // phase, and the live elapsed time during it.
            details.transferMs = when {
                stalker.operations.isNotEmpty() -> metrics.elapsedMs()
                metrics.transferMs > 0L -> metrics.transferMs
                row.phase != "transferencia" -> 0L
                else -> metrics.elapsedMs()
            }
            details.processingMs = if (processStarted == 0L) {
                processingDuration
            } else {
                (now - processStarted) / 1_000_000L
            }
            details.lastNetworkAt = metrics.lastNetworkAt
            details.dnsMs = metrics.dnsMs
            details.tcpMs = metrics.tcpMs
            details.tlsMs = metrics.tlsMs
            details.headersMs = metrics.headersMs
            details.firstByteMs = metrics.firstByteMs
            details.httpCode = metrics.httpCode
            details.requests = metrics.httpRequests
            // Attempts is a flag: 1 if any request was made, otherwise 0.
            details.attempts = if (metrics.requests > 0) 1 else 0
            details.retries = metrics.retries
            details.redirects = metrics.redirects
            details.connections = metrics.connections
            details.timeoutKind = metrics.timeoutKind
            details.networkPhase = metrics.phase
            dao.saveAttempt(row.copy(details = gson.toJson(details)))
        }

    suspend fun finish(state: String, error: String = "") {
        if (error.isNotBlank()) details.error = error
        val portal = dao.portalCategories(row.sourceId)
        val feeds = dao.moduleFeeds(row.sourceId).associateBy { it.module }
        details.modules.forEach { (module, result) ->
            if (result.result in setOf("PAGE_COMMITTED", "CATEGORY_COMPLETE", "CATEGORIES_READY")) {
                return@forEach
            }
            val feed = feeds[module]
            result.confirmed = feed?.itemCount ?: 0
            if (module == "SERIES" && result.integral) {
                result.episodesConfirmed =
                    dao.activeMetadataCount(row.sourceId, "EPISODE")
                result.seasonsConfirmed = dao.activeSeasonGroups(row.sourceId)
            }
            val generation = feed?.generation?.takeIf { it.isNotEmpty() }
            result.categoriesConfirmed =
                if (generation == null) 0 else dao.categoryCount(generation)
            // True only when a generation exists and equals the one seen at start. A snapshot of
            // "a" and a current "a" gives true; a current "b" gives false.
            result.cachePreserved =
                !feed?.generation.isNullOrEmpty() &&
                feed?.generation == old[module]?.generation
            val progress = portal.filter { it.module == module }
            if (progress.isNotEmpty()) {
                // Portal progress overrides the feed count. For example, rows (received 40,
                // fallback 50) and (received 10, fallback 0) give 50 + 10 = 60.
                result.confirmed =
                    progress.sumOf { maxOf(it.received, it.fallbackCount) }
            }
            if (progress.any { it.received > 0 }) result.cachePreserved = true
            if (result.error.isBlank()) result.error = feed?.error.orEmpty()
            // Modules outside the scope of this run carry no error.
            val notRequested =
                result.result == "NOT_REQUESTED" ||
                    (
                        (
                            state == "BROWSE_INDEX" ||
                                row.phase.startsWith("pagina-")
                        ) &&
                            result.result == "PENDING" &&
                            row.phase != "pagina-$module"
                    ) ||
                    state.startsWith("EPG_") && module != "EPG"
            if (notRequested) {
                result.error = ""
            }
            // The first matching branch wins. For a cancelled or interrupted run, a generation
            // that changed since start still counts as COMMITTED.
            result.result = when {
                state == "CANCELLED" || state == "INTERRUPTED" ->
                    when {
                        feed?.generation == null -> state
                        feed.generation != old[module]?.generation -> "COMMITTED"
                        else -> state
                    }

                notRequested -> "NOT_REQUESTED"

                result.result == "ABSENT" -> "ABSENT"
                result.error.isNotEmpty() -> "FAILED"
                details.m3uCompleted && module != "EPG" ->
                    if (details.m3uSkipped > 0) "COMMITTED_WITH_WARNINGS" else "COMMITTED"

                progress.any { it.received > 0 || it.fallbackCount > 0 } ->
                    "CACHE_PARTIAL"

                module != "EPG" && feed != null &&
                    feed.itemCount == 0 &&
                    !feed.generation.isNullOrBlank() ->
                    "CATEGORIES_READY"

                feed?.generation.isNullOrEmpty() -> "ABSENT"
                else -> "COMMITTED"
            }
        }
        if (details.error.isNotBlank() && details.failedPhase.isBlank()) details.failedPhase = row.phase
        // The run status comes from the overall state: cancellation wins, then any error, then M3U
        // completion refined by the EPG result and skipped items.
        val result = if (state == "CANCELLED") {
            "CANCELLED"
        } else if (details.error.isNotBlank() && state != "CANCELLED") {
            "FAILED"
        } else if (details.m3uCompleted) {
            val epg = details.modules["EPG"]
            if (
                epg?.result == "FAILED"
            ) {
                "COMPLETED_WITH_EPG_ERROR"
            } else if (details.m3uSkipped > 0) {
                "COMPLETED_WITH_WARNINGS"
            } else {
                state
            }
        } else {
            state
        }
        // finishedAt and status are set together and written with a forced save, so the throttle
        // cannot drop the final row.
        row = row.copy(
            finishedAt = System.currentTimeMillis(),
            status = result,
        )
        save(force = true)
    }
}
