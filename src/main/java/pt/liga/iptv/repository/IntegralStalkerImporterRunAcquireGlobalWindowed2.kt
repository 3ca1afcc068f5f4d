/*
 * Drains pages that a background producer fetches for one portal category and commits each one to
 * the database, advancing a stored pagination cursor until the window is complete. The producer
 * and this consumer share the prefetch queue, the done flag and the failure reference. Each page
 * is checked for integrity, committed in a transaction, reported as progress and then released.
 * The loop finishes only when the cursor is marked complete. It fails if the producer stops early
 * or records an error.
 */
package pt.liga.iptv.repository

import androidx.room.withTransaction
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pt.liga.iptv.domain.Module
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.persistence.CategoryEntity
import pt.liga.iptv.persistence.PortalCategoryEntity
import pt.liga.iptv.providers.AdaptivePortal
import pt.liga.iptv.providers.ParallelMetadata
import pt.liga.iptv.providers.ProcessingMetrics
import pt.liga.iptv.providers.StalkerPageIntegrity
import pt.liga.iptv.providers.StalkerProvider

/**
 * Holds one run's inputs and the state it shares with the producer coroutine.
 */
private class IntegralStalkerImporterRunAcquireGlobalWindowed2(
    private val startCursor: PortalCategoryEntity,
    private val prefetch: ArrayBlockingQueue<IntegralStalkerImporterRunAcquireGlobalWindowedFetched>,
    private val producerDone: AtomicBoolean,
    private val failure: AtomicReference<Throwable>,
    private val importer: IntegralStalkerImporter,
    private val source: String,
    private val internalName: String,
    private val category: CategoryEntity,
    private val local: ProcessingMetrics?,
    private val progressMutex: Mutex,
    private val parallel: ParallelMetadata,
    private val sinks: IntegralStalkerSinkFactory,
    private val gate: AdaptivePortal,
    private val provider: StalkerProvider,
    private val connection: SourceConfig,
    private val module: Module,
    private val remote: String?,
    private val candidateModule: String,
    private val global: Boolean,
    private val result: ModuleResult,
) {
    suspend fun CoroutineScope.acquireGlobalWindowed() {
        // The producer gets the same queue, flag and failure reference that the loop below reads.
        val producer = launch(Dispatchers.IO) {
            runProducer(startCursor, parallel, failure, producerDone, sinks, local, gate, prefetch, provider, connection, module, remote)
        }
        // The local cursor is replaced after each committed page, so later pages see the updated
        // received count and generation.
        var cursor = startCursor
        try {
            while (true) {
                currentCoroutineContext().ensureActive()
                if (cursor.complete) break
                // The 50 ms timeout lets the loop recheck cancellation and producer completion
                // instead of blocking forever.
                val fetched = prefetch.poll(50, TimeUnit.MILLISECONDS)
                if (fetched == null) {
                    // When the producer has finished and nothing is queued, a recorded failure is
                    // rethrown first. Otherwise the stored cursor decides the outcome: if it is
                    // complete the loop ends, and if not it is a pagination error. A failure that
                    // appears after that check is rethrown on the next pass.
                    if (producerDone.get() && prefetch.isEmpty()) {
                        failure.get()?.let { throw it }
                        // The `!!` throws if the cursor row is missing.
                        val finalCursor = importer.dao.portalCategory(source, internalName, category.id)!!
                        if (finalCursor.complete) break
                        if (failure.get() == null) {
                            throw ProviderFailure(
                                ProviderFailure.Reason.PAGINATION,
                                message = "global-window-ended-early",
                            )
                        }
                    }
                    continue
                }
                try {
                    val rows = fetched.report.rows
                    val reported = fetched.report.total
                    // A negative stored total means the total is unknown. For example, with no
                    // reported total and a stored -1, windowTotal is null and only an empty page
                    // completes the window.
                    val windowTotal = reported ?: cursor.total.takeIf { it >= 0 }
                    val windowReceived = cursor.received + rows
                    // Digest lookups against the current generation run only for non-empty pages.
                    val duplicate = rows > 0 && importer.dao.duplicatePortalPage(cursor.generation, fetched.report.digest) > 0
                    StalkerPageIntegrity.issue(cursor.total, cursor.received, rows, reported, duplicate)?.let { issue ->
                        IntegralStalkerImporter.runPageIssue(
                            module,
                            importer,
                            source,
                            candidateModule,
                            issue,
                            fetched.page,
                            cursor,
                            fetched.report,
                        )
                    }
                    // Throws IllegalStateException if the staged root count differs from the
                    // reported row count.
                    check(importer.dao.rootCount(fetched.stage) == rows)
                    // A blank generation gets a fresh UUID. The cursor keeps it, so later pages
                    // reuse it.
                    val generation = cursor.generation.ifBlank { UUID.randomUUID().toString() }
                    val pageCommitStarted = System.nanoTime()
                    try {
                        // Commits the staged page and advances the window cursor.
                        importer.db.withTransaction {
                            // Example: page 3, 20 rows, received 40 of 60. The new cursor points
                            // at page 4 and is not complete. At 60 of 60 it stays on page 3 and is
                            // marked complete.
                            val complete = fetched.report.rows == 0 || (windowTotal != null && windowReceived >= windowTotal)
                            cursor = cursor.copy(
                                page = if (complete) fetched.page else fetched.page + 1,
                                fetched = windowReceived,
                                complete = complete,
                                received = windowReceived,
                                total = windowTotal ?: -1,
                                depth = fetched.page,
                                generation = generation,
                                updatedAt = System.currentTimeMillis(),
                            ).also { importer.dao.upsertPortalCategory(it) }
                        }
                    } finally {
                        // Timing and the transaction count are recorded even when the transaction
                        // throws.
                        local?.let {
                            it.stalkerPageCommitNs += System.nanoTime() - pageCommitStarted
                            it.stalkerPageTransactions++
                        }
                    }
                    // The mutex serializes progress reporting with other holders of progressMutex.
                    progressMutex.withLock { IntegralStalkerImporter.runProgress(importer, source, internalName, result, global, module) }
                } catch (error: Throwable) {
                    // NonCancellable lets the release finish even when the failure is a
                    // cancellation.
                    withContext(NonCancellable) { releaseFetched(importer, fetched) }
                    throw error
                }
                withContext(NonCancellable) { releaseFetched(importer, fetched) }
                // Yields between pages so that other coroutines can run.
                yield()
            }
        } catch (error: Throwable) {
            // The producer is stopped on any failure before the error propagates.
            producer.cancel(); throw error
        }
        // Stops the producer after a normal finish as well.
        producer.cancel()
    }

}
