/*
 * Publishes an imported M3U catalogue for one source inside one Room transaction, so any thrown
 * failure rolls back every write. It checks that the stored configuration revision still matches,
 * then carries activity over from bookmarks reclassified out of the series generation. Next it
 * activates or retires each module's generation, then stores or clears the sealed validator. The
 * returned map has entries only for modules that imported no items.
 */
package pt.liga.iptv.repository

import androidx.room.withTransaction
import kotlin.math.max
import pt.liga.iptv.domain.ImportReport
import pt.liga.iptv.domain.Module
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.persistence.ActivityEntity
import pt.liga.iptv.persistence.FeedEntity
import pt.liga.iptv.persistence.LigaDatabase
import pt.liga.iptv.persistence.M3uValidatorEntity

class M3uCatalogPublisher(
    private val db: LigaDatabase,
    private val generationStore: GenerationStore
) {
    private val dao = db.dao()

    suspend fun publish(source: String, revision: String, generations: Map<Module, String>, reports: Map<Module, ImportReport>, skipped: Int, sealedValidator: String?): Map<Module, String> = db.withTransaction {
        // A differing stored revision, or a missing source, throws and aborts the whole
        // transaction.
        if (dao.source(source)?.configurationRevision != revision) throw ProviderFailure(ProviderFailure.Reason.INVALID_CONFIG, stage = "source-changed")
        val outcomes = mutableMapOf<Module, String>()
        val currentSeries = dao.feed(source, "SERIES")?.generation?.takeIf { it.isNotBlank() }
        if (currentSeries != null) {
            // Merge activity of bookmarks reclassified from the series generation, paged by content id
            for (module in listOf(Module.LIVE, Module.MOVIES)) {
                val gen = generations.getValue(module)
                var after = ""
                do {
                    val rows = dao.reclassifiedBookmarks(source, currentSeries, gen, after)
                    rows.forEach { row ->
                        val existing = dao.activity(source, row.contentId)
                        // Favourite holds if either side has it, lastPlayed takes the later value
                        // (500 and 800 give 800), and an existing position wins over the
                        // bookmark's.
                        dao.saveActivity(ActivityEntity(source, row.contentId, row.favourite || existing?.favourite == true, max(row.lastPlayed, existing?.lastPlayed ?: 0L), existing?.positionMs ?: row.positionMs))
                    }
                    // The last content id of a page becomes the cursor for the next query, and an
                    // empty page ends the loop.
                    after = rows.lastOrNull()?.contentId ?: after
                } while (rows.isNotEmpty())
            }
        }
        Module.entries.forEach { module ->
            val report = reports.getValue(module)
            val existing = dao.feed(source, module.name)
            if (report.items == 0) {
                // The old cache survives only when entries were skipped and a nonblank generation
                // exists.
                if (skipped > 0 && existing?.generation?.isNotBlank() == true) {
                    dao.saveFeed(existing.copy(error = "Fonte com entradas inválidas; este módulo não foi actualizado. Cache anterior preservada."))
                    outcomes[module] = "CACHE_PRESERVED_WITH_WARNINGS"
                } else {
                    dao.saveFeed(FeedEntity(source, module.name, "", System.currentTimeMillis(), 0, ""))
                    existing?.generation?.takeIf { it.isNotBlank() }?.let { generationStore.removeGeneration(it) }
                    outcomes[module] = "ABSENT"
                }
                // The new generation is discarded in both empty branches.
                generationStore.removeGeneration(generations.getValue(module))
            } else {
                // Activated modules get no outcome entry.
                generationStore.activateContents(source, module.name, generations.getValue(module), report.items, previous = existing)
            }
        }
        if (sealedValidator == null) dao.deleteM3uValidator(source) else dao.saveM3uValidator(M3uValidatorEntity(source, revision, sealedValidator))
        outcomes
    }
}
