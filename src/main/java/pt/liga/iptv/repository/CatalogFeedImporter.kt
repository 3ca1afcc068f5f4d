/*
 * Imports one module's catalogue into a new generation and activates it only when the stored rows
 * match the report. Each call draws a random generation id and stages rows through the sink from
 * sinkFactory. The started callback runs before fetch fills the sink, and the sink is flushed
 * before any row count is checked. Activation runs in a single database transaction and is handed
 * the module's current feed row as previous. On any failure the staged generation is removed.
 * Cancellation is rethrown, while other exceptions are recorded as the module's failure and not
 * thrown.
 */
package pt.liga.iptv.repository

import androidx.room.withTransaction
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import pt.liga.iptv.domain.CatalogSink
import pt.liga.iptv.domain.ImportReport
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.persistence.LigaDao
import pt.liga.iptv.persistence.LigaDatabase

internal class CatalogFeedImporter(
    private val db: LigaDatabase,
    private val generationStore: GenerationStore,
    private val sinkFactory: (source: String, generation: String, module: String) -> FlushingCatalogSink,
    private val started: suspend (String, String) -> Unit
) {
    private val dao = db.dao()

    suspend fun importFeed(
        source: String,
        module: String,
        fetch: suspend (CatalogSink) -> ImportReport
    ) {
        val generation = UUID.randomUUID().toString()
        val sink = sinkFactory(source, generation, module)
        try {
            started(source, module)
            val report = fetch(sink)
            // Rows still buffered in the sink would be missing from dao.count below, so without
            // this flush a good import could fail the integrity check.
            sink.flush()
            // Zero items fails here before the count is compared, so an empty feed ends as an
            // EMPTY failure recorded by the catch below, not as a mismatch.
            if (report.items == 0) throw ProviderFailure(ProviderFailure.Reason.EMPTY)
            if (dao.count(generation) != report.items) {
                throw IllegalStateException("Import integrity mismatch")
            }
            db.withTransaction {
                generationStore.activateContents(
                    source = source,
                    module = module,
                    generation = generation,
                    items = report.items,
                    error = if (report.skipped > 0) {
                        "${report.skipped} entradas inválidas identificadas na fonte."
                    } else {
                        ""
                    },
                    previous = dao.feed(source, module)
                )
            }
        } catch (cause: CancellationException) {
            // Drop the partial generation even while cancelled, then propagate the cancellation.
            withContext(NonCancellable) { generationStore.removeGeneration(generation) }
            throw cause
        } catch (cause: Exception) {
            // CancellationException is itself an Exception, so this clause must come after the one
            // above; it sees only other failures, which end the call here once recorded.
            generationStore.removeGeneration(generation)
            generationStore.recordFailure(source, module, CatalogRepository.safeError(cause))
        }
    }
}
