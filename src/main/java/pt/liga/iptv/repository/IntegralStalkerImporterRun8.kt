package pt.liga.iptv.repository

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

import pt.liga.iptv.domain.Module
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.persistence.CategoryEntity
import pt.liga.iptv.providers.ParallelMetadata
import pt.liga.iptv.providers.ProcessingMetrics
import pt.liga.iptv.providers.StalkerMetrics
import pt.liga.iptv.providers.StalkerObservation
import pt.liga.iptv.providers.StalkerProvider
import pt.liga.iptv.providers.TransferMetrics

internal suspend fun CoroutineScope.runWorkers(module: Module, pending: List<CategoryEntity>, recoverableFailure: AtomicReference<ProviderFailure?>, importer: IntegralStalkerImporter, source: String, fatal: AtomicReference<ProviderFailure?>, internal: String, sinks: IntegralStalkerSinkFactory, provider: StalkerProvider, connection: SourceConfig, global: Boolean, progressMutex: Mutex, candidateModule: String, result: ModuleResult) {
    val next = AtomicInteger(); val parallel = ParallelMetadata(); val categoryFailures = ConcurrentHashMap<String, ProviderFailure>()
    val workerCount = StalkerCatalogueConcurrencyPolicy.workers(module, pending.size, Runtime.getRuntime().maxMemory())
    // Each worker pulls the next pending category until the list is exhausted or a fatal failure occurs
    val workers = List(workerCount) { launch {
        val observation = StalkerObservation(StalkerMetrics(), TransferMetrics()); val local = ProcessingMetrics()
        // Each index is handed to exactly one worker. The fatal flag is checked only before taking
        // the next category, so categories already in progress still finish.
        try { withContext(observation + parallel) { while (fatal.get() == null) { val i = next.getAndIncrement(); if (i >= pending.size) break
            try { importer.acquire(source, internal, sinks, provider, connection, module, global, progressMutex, candidateModule, result, pending[i], metrics = local) } catch (e: ProviderFailure) {
                // Auth, config, storage and pagination failures stop every worker, and a later one
                // overwrites an earlier one. Other failures are recorded under the category id so
                // the remaining categories still run.
                if (e.reason in setOf(ProviderFailure.Reason.AUTH, ProviderFailure.Reason.INVALID_CONFIG, ProviderFailure.Reason.STORAGE) || e.reason == ProviderFailure.Reason.PAGINATION) fatal.set(e) else categoryFailures[pending[i].id] = e
            } } }
        // Worker metrics are merged into the journal even when the worker is cancelled
        } finally { withContext(NonCancellable) { importer.journal(source)?.mergeWorker(observation, local) } }
    } }
    // All workers must finish before categoryFailures is read, or the failure count could be
    // short.
    workers.forEach { it.join() }
    if (categoryFailures.isNotEmpty()) {
        // ConcurrentHashMap order is unspecified, so "first" is an arbitrary failure, not the
        // earliest.
        val first = categoryFailures.values.first(); recoverableFailure.set(first)
        // An existing error message is kept. getValue requires an entry for this module.
        importer.journal(source)?.details?.modules?.getValue(module.name)?.let { it.error = it.error.ifBlank { "${categoryFailures.size} categorias falharam; a cache anterior foi preservada. ${CatalogRepository.safeError(first)}" } }
    }
}
