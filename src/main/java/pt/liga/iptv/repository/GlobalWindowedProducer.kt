package pt.liga.iptv.repository

import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import pt.liga.iptv.domain.Module
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.persistence.PortalCategoryEntity
import pt.liga.iptv.providers.AdaptivePortal
import pt.liga.iptv.providers.ParallelMetadata
import pt.liga.iptv.providers.ProcessingMetrics
import pt.liga.iptv.providers.StalkerMetrics
import pt.liga.iptv.providers.StalkerObservation
import pt.liga.iptv.providers.StalkerProvider
import pt.liga.iptv.providers.TransferMetrics

internal suspend fun CoroutineScope.globalWindowedProducer(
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
    macParam: String,
) {
    /*
     * PT: O produtor apenas pagina a categoria e prepara os stages para a fila de prefetch.
     * EN: The producer only pages the category and prepares stages for the prefetch queue.
     */
    var page = startCursor.nextPage
    var offset = startCursor.received
    try {
        val parent =
            StalkerObservation(StalkerMetrics(), TransferMetrics()).plus(metadata)
        withContext(parent) {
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
                            macParam,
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
