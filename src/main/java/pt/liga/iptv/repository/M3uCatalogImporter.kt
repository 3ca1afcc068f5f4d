/*
 * Imports an M3U playlist for one source into freshly staged per-module generations, checks them
 * and hands them to the publisher, or reuses the previous import when the playlist matches a
 * stored validation record. importCatalog drives the provider through callbacks. The fingerprint
 * callback calls reusedReports, which checks the cached M3uValidation and, when only the raw hash
 * changed, refreshes playback rows in place from the spooled file. On a fresh import, per-module
 * row counts are checked against the database, and a new validation record is sealed with the
 * codec and passed to the publisher. Cancellation removes the staged generations; other failures
 * also record an error for each module.
 */
package pt.liga.iptv.repository

import androidx.room.withTransaction
import com.google.gson.Gson
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import pt.liga.iptv.domain.ImportReport
import pt.liga.iptv.domain.Module
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.LigaDatabase
import pt.liga.iptv.persistence.SecretCodec
import pt.liga.iptv.providers.M3uProvider
import pt.liga.iptv.providers.M3uParser
import pt.liga.iptv.providers.PlaylistFingerprint

/**
 * sinkFactory is called once per module with the source, that module's generation id and the
 * module name as prefix; decode is only passed on to M3uCacheIntegrity.validate.
 */
internal class M3uCatalogImporter(
    val db: LigaDatabase,
    val secrets: SecretCodec,
    val generationStore: GenerationStore,
    private val publisher: M3uCatalogPublisher,
    private val sinkFactory: (source: String, generation: String, prefix: String) -> M3uImportSink,
    private val setStatus: (String, SyncStatus) -> Unit,
    val decode: suspend (ContentEntity) -> Unit,
) {
    val dao = db.dao()
    val gson = Gson()

    /**
     * Returns the sum of the counts from the per-page overload; a null file returns 0 without
     * reading the database. Modules missing from the validation, or whose proof carries a blank
     * generation (empty at import), are skipped.
     */
    suspend fun refreshPlaybackInPlace(file: File?, validation: M3uValidation): Int {
        if (file == null) return 0
        val fresh = HashMap<String, String>()
        // The whole playlist is parsed up front into fresh, so every page below is matched against
        // the same complete map.
        BufferedInputStream(FileInputStream(file), 65_536).use { M3uParser().parse(it, sink = FreshPlaybackSink(fresh)) }
        var changed = 0
        Module.entries.forEach { module ->
            val proof = validation.modules[module.name] ?: return@forEach
            if (proof.generation.isBlank()) return@forEach
            // LIVE maps to "LIVE", MOVIES to "MOVIE", and every other module to "SERIES".
            val type = if (module == Module.LIVE) "LIVE" else if (module == Module.MOVIES) "MOVIE" else "SERIES"
            var offset = 0
            while (true) {
                coroutineContext.ensureActive()
                // Offset paging in steps of 500: with 1,234 rows, pages start at 0, 500 and 1000
                // (234 rows), and the empty page at 1234 ends the loop.
                val rows = dao.playbackPage(proof.generation, type, 500, offset)
                if (rows.isEmpty()) break
                // Each page commits in its own transaction, so a cancellation between pages keeps
                // the updates of pages already done.
                db.withTransaction { changed += refreshPlaybackInPlace(this, rows, fresh, proof) }
                offset += rows.size
            }
        }
        return changed
    }

    suspend fun importCatalog(source: String, config: SourceConfig, provider: M3uProvider, journal: SyncJournal) {
        // One random generation id per module; all of them are removed again if the cache is
        // reused or the import fails.
        val generations = Module.entries.associateWith { UUID.randomUUID().toString() }
        // The source row must exist; its configuration revision is used to accept the cached
        // record and is passed to publish.
        val sourceRow = dao.source(source)!!
        val revision = sourceRow.configurationRevision
        val currentMetadata = dao.m3uValidator(source)
        // A record stored under another revision, or one that fails to open or parse, is treated
        // as having no cache, while cancellation still propagates.
        val currentValidation = if (currentMetadata?.revision == revision) {
            try {
                gson.fromJson(secrets.open(currentMetadata.encryptedMetadata), M3uValidation::class.java)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
        } else null
        var fingerprint: PlaylistFingerprint? = null
        var epg: String? = null
        var spooledFile: File? = null
        var reused = false
        val sinks = generations.mapValues { (m, g) -> sinkFactory(source, g, m.name) }
        try {
            setStatus(source, SyncStatus(source, "M3U", 0))
            journal.phase("transferencia")
            val metrics = journal.metrics
            val reports = provider.catalogAll(
                config,
                sinks,
                metrics,
                { setStatus(source, SyncStatus(source, "Transferência M3U", 0, metrics.bytes)); journal.save() },
                // Same phase name the cache check sets before verifying the cache.
                { journal.phase("processamento") },
                journal.processing,
                { report ->
                    // Copies the report's skipped count into the journal and keeps its EPG URL;
                    // the last report applied wins.
                    journal.details.m3uSkipped = report.skipped
                    epg = report.epgUrl
                },
                { file -> spooledFile = file },
                { received ->
                    fingerprint = received
                    // The reports (or null) are returned to the provider, and reused records
                    // whether the cache was accepted, for use after catalogAll returns.
                    reusedReports(received, currentValidation, source, journal, spooledFile).also { reused = it != null }
                },
            )
            // On reuse, the fresh staged generations are dropped and the publisher is never
            // called.
            if (reused) {
                generations.values.forEach { generationStore.removeGeneration(it) }
                return
            }
            val rawTotal = reports.values.sumOf { it.items }
            // Zero items across all modules becomes an EMPTY ProviderFailure, handled by the
            // generic catch below like any other failure.
            if (rawTotal == 0) throw ProviderFailure(ProviderFailure.Reason.EMPTY, stage = "m3u-catalogue")
            Module.entries.forEach { module ->
                coroutineContext.ensureActive()
                // Each sink is flushed before its rows are counted. A module reporting 120 items
                // must then have exactly 120 rows under its generation, or the import fails.
                sinks.getValue(module).flush()
                val report = reports.getValue(module)
                if (report.items > 0) {
                    val persisted = dao.count(generations.getValue(module))
                    if (persisted != report.items) throw IllegalStateException("Import integrity mismatch for ${module.name}")
                }
            }
            dao.markConfirmedAdultM3uSeries(generations.getValue(Module.SERIES))
            val evidenceStarted = System.nanoTime()
            // A null proof from any sink leaves the evidence incomplete, which blocks a new
            // validation record. Empty modules get a blank generation, which
            // refreshPlaybackInPlace later skips.
            val evidence = Module.entries.associate { module ->
                val report = reports.getValue(module)
                val catalog = sinks.getValue(module).proof()
                module.name to catalog?.let {
                    M3uModuleProof(
                        generation = if (report.items > 0) generations.getValue(module) else "",
                        items = report.items,
                        categories = it,
                    )
                }
            }
            val complete = evidence.values.all { it != null }
            // An empty module skipped by policy must not still have a published feed generation.
            val eligible = complete && Module.entries.all { module ->
                reports.getValue(module).items > 0 || journal.details.m3uSkipped == 0 ||
                    dao.feed(source, module.name)?.generation.isNullOrBlank()
            }
            // When eligible, the fingerprint must already have arrived through its callback;
            // otherwise !! throws and the failure path runs.
            val nextValidation = if (eligible) {
                val current = fingerprint!!
                M3uValidation(
                    hash = current.hash,
                    bytes = current.bytes,
                    base = current.base,
                    charset = current.charset,
                    skipped = journal.details.m3uSkipped,
                    epg = epg.orEmpty(),
                    modules = evidence.mapValues { value -> value.value!! },
                    normalizedHash = current.normalizedHash,
                )
            } else null
            // The record is kept only in sealed form; null means publish gets no validation
            // record.
            val protectedValidation = nextValidation?.let { secrets.seal(gson.toJson(it)) }
            journal.processing.verificationNs += System.nanoTime() - evidenceStarted
            journal.phase("activacao")
            val activationStarted = System.nanoTime()
            val results = publisher.publish(source, revision, generations, reports, journal.details.m3uSkipped, protectedValidation)
            // Every module in results must already have an entry in journal.details.modules, or
            // getValue throws.
            results.forEach { (module, result) -> journal.details.modules.getValue(module.name).result = result }
            journal.details.m3uCompleted = true
            journal.processing.activationNs += System.nanoTime() - activationStarted
        } catch (e: CancellationException) {
            // NonCancellable lets the suspending removals run even though the coroutine is already
            // cancelled.
            withContext(NonCancellable) {
                cleanupGenerations(generations)
            }
            throw e
        } catch (e: Exception) {
            // Other exceptions are not rethrown. Removal and failure recording share one
            // transaction, and then the sanitized error is saved in the journal.
            db.withTransaction { cleanupAfterFailure(generations, e, source) }
            journal.details.error = CatalogRepository.safeError(e)
            journal.save(true)
        }
    }

    /**
     * Validates the cache ([M3uValidation] + integrity check against the received fingerprint)
     * and only then publishes reports from the cached counters.
     * Returns `null` when the cache can't be reused.
     */
    private suspend fun reusedReports(
        received: PlaylistFingerprint,
        validation: M3uValidation?,
        source: String,
        journal: SyncJournal,
        spooledFile: File?,
    ): Map<Module, ImportReport>? {
        journal.phase("processamento")
        val verifyStarted = System.nanoTime()
        // Cache format 3 is the only one that can be reused.
        val structureMatches = validation != null &&
                validation.format == M3uCacheIntegrity.FORMAT &&
                (if (validation.normalizedHash.isNotBlank() && received.normalizedHash.isNotBlank()) {
                    validation.normalizedHash == received.normalizedHash
                } else {
                    validation.hash == received.hash
                }) &&
                validation.base == received.base &&
                validation.charset == received.charset
        var trusted = false
        if (structureMatches) {
            // Any error during integrity validation, apart from cancellation, counts as untrusted.
            trusted = try {
                M3uCacheIntegrity.validate(db, source, validation!!, decode)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
        }
        // The elapsed time is counted even when the cache is rejected.
        journal.processing.verificationNs += System.nanoTime() - verifyStarted
        if (!trusted) return null

        journal.details.m3uCompleted = true
        journal.details.m3uReused = true
        journal.details.m3uSkipped = validation!!.skipped
        // Reached when the normalized hash matched but the raw hash differs: cached rows are kept,
        // and only their playback values are updated from the new file.
        if (validation.hash != received.hash) {
            val refreshStarted = System.nanoTime()
            journal.details.m3uTokensRefreshed = refreshPlaybackInPlace(
                file = spooledFile,
                validation = validation
            )
            journal.processing.verificationNs += System.nanoTime() - refreshStarted
        }
        // Reports are rebuilt from the cached counters, and zero-item modules are marked ABSENT.
        // Every module must be present in validation.modules, or getValue throws.
        return Module.entries.associateWith { module ->
            val counters = validation.modules.getValue(module.name)
            if (counters.items == 0) journal.details.modules.getValue(module.name).result = "ABSENT"
            ImportReport(counters.items, epgUrl = validation.epg)
        }
    }

    /** Undoes every staged generation; an empty map does nothing. */
    private suspend fun cleanupGenerations(generations: Map<Module, String>) {
        // Removals run one after another in map order; a throwing removal stops the remaining
        // ones.
        for (generation in generations.values) generationStore.removeGeneration(generation)
    }

    /**
     * Records one failure against every module:
     * undo whatever staged, then store the error returned by [CatalogRepository.safeError].
     */
    private suspend fun cleanupAfterFailure(generations: Map<Module, String>, exception: Exception, source: String) {
        for (generation in generations.values) generationStore.removeGeneration(generation)
        val error = CatalogRepository.safeError(exception)
        // Every module gets the same error, including modules whose own generation staged without
        // problems.
        Module.entries.forEach { module ->
            generationStore.recordFailure(source, module.name, error)
        }
    }
}
