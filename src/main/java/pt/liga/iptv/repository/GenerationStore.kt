/*
 * Saves per-source, per-module feed records through LigaDao and deletes the contents, categories
 * and portal pages stored under a generation string. Activating a feed writes the new record first
 * and then removes the generation it replaced.
 */
package pt.liga.iptv.repository

import pt.liga.iptv.domain.Module
import pt.liga.iptv.persistence.FeedEntity
import pt.liga.iptv.persistence.LigaDao

class GenerationStore(private val dao: LigaDao) {
    suspend fun activateContents(
        source: String,
        module: String,
        generation: String,
        items: Int,
        error: String = "",
        previous: FeedEntity?
    ) {
        dao.saveFeed(FeedEntity(source, module, generation, System.currentTimeMillis(), items, error))
        // Data is dropped only when the previous generation is non-blank and different, so
        // reactivating the same generation keeps its rows.
        previous?.generation?.takeIf { it.isNotBlank() && it != generation }?.let { removeGeneration(it) }
    }

    suspend fun hasPublishedCatalog(source: String): Boolean =
        dao.sourceFeeds(source).any { feed ->
            feed.generation.isNotBlank() && Module.entries.any { it.name == feed.module }
        }

    suspend fun recordFailure(source: String, module: String, error: String) {
        // If a record exists, its generation and item count are kept and only the error changes.
        val feed = dao.feed(source, module) ?: FeedEntity(source, module)
        dao.saveFeed(feed.copy(error = error))
    }

    suspend fun discardStagedGlobal(source: String, module: Module) {
        val marker = "STAGING:GLOBAL:${module.name}"
        val staging = dao.feed(source, marker) ?: return
        // The marker record goes before its generation's data, and a missing marker is a no-op.
        dao.deleteFeed(source, marker)
        removeGeneration(staging.generation)
    }

    // Only drops the generation once no feed refers to it anymore.
    suspend fun removePortalGeneration(generation: String) {
        if (dao.feedReferences(generation) == 0) removeGeneration(generation)
    }

    suspend fun removeGeneration(generation: String) {
        dao.deleteContents(generation)
        dao.deleteCategories(generation)
        dao.deletePortalPages(generation)
    }
}
