package pt.liga.iptv.repository

import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import pt.liga.iptv.domain.ImportReport
import pt.liga.iptv.domain.Module
import pt.liga.iptv.providers.PlaylistFingerprint

/**
 * Validates the cache ([M3uValidation] + integrity check against the received fingerprint)
 * and only then publishes reports from the cached counters.
 * Returns `null` when the cache can't be reused.
 */
private class BuildImportReports(
    private val fingerprint: Ref.ObjectRef<PlaylistFingerprint?>,
    private val journal: SyncJournal,
    private val validation: M3uValidation?,
    private val importer: M3uCatalogImporter,
    private val source: String,
    private val reused: Ref.BooleanRef,
    private val spooledFile: Ref.ObjectRef<File?>
) {
    suspend operator fun invoke(received: PlaylistFingerprint): Map<Module, ImportReport>? {
        // Kept even when the cache is later rejected.
        fingerprint.element = received
        journal.phase("processamento")
        val verifyStarted = System.nanoTime()
        // Cache format 3 is the only one that can be reused.
        val structureMatches = validation != null &&
                validation.format == 3 &&
                (if (validation.normalizedHash.isNotBlank() && received.normalizedHash.isNotBlank()) {
                    // Normalized hashes decide only when both sides have one; otherwise the raw
                    // hashes must match.
                    validation.normalizedHash == received.normalizedHash
                } else {
                    validation.hash == received.hash
                }) &&
                validation.base == received.base &&
                validation.charset == received.charset
        var trusted = false
        if (structureMatches) {
            trusted = try {
                M3uCacheIntegrity.validate(importer.db, source, validation!!, importer.decode)
            } catch (e: CancellationException) {
                // Cancellation must propagate; any other integrity failure just means the cache is
                // not reused.
                throw e
            } catch (e: Exception) {
                false
            }
        }
        // Verification time is counted whether or not the cache passed.
        journal.processing.verificationNs += System.nanoTime() - verifyStarted
        if (!trusted) return null

        reused.element = true
        journal.details.m3uCompleted = true
        journal.details.m3uReused = true
        journal.details.m3uSkipped = validation!!.skipped
        // Reaching here with different raw hashes means only the normalized content matched, so
        // playback is refreshed in place instead of reimporting.
        if (validation.hash != received.hash) {
            val refreshStarted = System.nanoTime()
            journal.details.m3uTokensRefreshed = importer.refreshPlaybackInPlace(
                bodyFile = spooledFile.element,
                validation = validation
            )
            journal.processing.verificationNs += System.nanoTime() - refreshStarted
        }
        return Module.entries.associateWith { module ->
            val counters = validation.modules.getValue(module.name)
            // getValue throws if the cache lacks a module; a module with zero items is marked
            // ABSENT but still reported.
            if (counters.items == 0) journal.details.modules.getValue(module.name).result = "ABSENT"
            ImportReport(counters.items, epgUrl = validation.epg)
        }
    }
}
