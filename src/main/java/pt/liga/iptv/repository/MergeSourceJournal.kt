package pt.liga.iptv.repository

import pt.liga.iptv.providers.ProcessingMetrics
import pt.liga.iptv.providers.StalkerObservation

/** Merges the worker's observation and processing metrics into the source's journal, if any. */
private suspend fun CatalogRepository.mergeSourceJournal(
    source: String,
    observation: StalkerObservation,
    metrics: ProcessingMetrics,
): Unit? = journal(source)?.mergeWorker(observation, metrics)
