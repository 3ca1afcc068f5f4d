/*
 * Collects nanosecond timings for processing stages plus two plain counters, lets instances be
 * summed with merge, and reports the timings as whole milliseconds. Fields are volatile, so
 * another thread reads the latest written value, but each += in merge reads and then writes a
 * field as two separate steps, as the suppressed inspection notes.
 */
package pt.liga.iptv.providers

import java.util.concurrent.ConcurrentHashMap

/**
 * Division by this truncates, e.g. 1_999_999 ns reports as 1 ms.
 */
private const val NANOS_PER_MILLISECOND = 1_000_000

/** Aggregates per-worker stage timings. */
class ProcessingMetrics {
    @Volatile
    var classificationNs = 0L

    @Volatile
    var parsingNs = 0L

    @Volatile
    var urlNs = 0L

    @Volatile
    var identityNs = 0L

    @Volatile
    var cryptoNs = 0L

    @Volatile
    var verificationNs = 0L

    @Volatile
    var categoriesNs = 0L

    @Volatile
    var entitiesNs = 0L

    @Volatile
    var databaseNs = 0L

    @Volatile
    var progressNs = 0L

    @Volatile
    var activationNs = 0L

    @Volatile
    var stalkerPageCommitNs = 0L

    @Volatile
    var stalkerPageTransactions = 0

    @Volatile
    var stalkerModulePublishNs = 0L

    @Volatile
    var stalkerTitlePublishNs = 0L

    @Volatile
    var seriesRoomLookups = 0

    @Suppress("NonAtomicOperationOnVolatileField")
    fun merge(o: ProcessingMetrics) {
        classificationNs += o.classificationNs
        parsingNs += o.parsingNs
        urlNs += o.urlNs
        identityNs += o.identityNs
        cryptoNs += o.cryptoNs
        verificationNs += o.verificationNs
        categoriesNs += o.categoriesNs
        entitiesNs += o.entitiesNs
        databaseNs += o.databaseNs
        progressNs += o.progressNs
        activationNs += o.activationNs
        stalkerPageCommitNs += o.stalkerPageCommitNs
        stalkerPageTransactions += o.stalkerPageTransactions
        stalkerModulePublishNs += o.stalkerModulePublishNs
        stalkerTitlePublishNs += o.stalkerTitlePublishNs
        seriesRoomLookups += o.seriesRoomLookups
    }

    /**
     * Only the time fields appear, in this fixed order, each truncated to milliseconds;
     * stalkerPageTransactions and seriesRoomLookups are counts and are left out. Keys are labels
     * used as written.
     */
    fun milliseconds(): Map<String, Long> = linkedMapOf(
        "parsing" to parsingNs / NANOS_PER_MILLISECOND,
        "classificacao" to classificationNs / NANOS_PER_MILLISECOND,
        "urls" to urlNs / NANOS_PER_MILLISECOND,
        "identificadores" to identityNs / NANOS_PER_MILLISECOND,
        "criptografia" to cryptoNs / NANOS_PER_MILLISECOND,
        "categorias" to categoriesNs / NANOS_PER_MILLISECOND,
        "entidades" to entitiesNs / NANOS_PER_MILLISECOND,
        "room" to databaseNs / NANOS_PER_MILLISECOND,
        "integridade" to verificationNs / NANOS_PER_MILLISECOND,
        "progresso" to progressNs / NANOS_PER_MILLISECOND,
        "activacao" to activationNs / NANOS_PER_MILLISECOND,
        "stalker_commit_paginas" to stalkerPageCommitNs / NANOS_PER_MILLISECOND,
        "stalker_publicacao_modulo" to stalkerModulePublishNs / NANOS_PER_MILLISECOND,
        "stalker_publicacao_titulos" to stalkerTitlePublishNs / NANOS_PER_MILLISECOND,
    )

    /**
     * A String-to-Int map that tolerates concurrent updates; since merge leaves it out, each
     * instance keeps its own entries.
     */
    val classifications = ConcurrentHashMap<String, Int>()
}
