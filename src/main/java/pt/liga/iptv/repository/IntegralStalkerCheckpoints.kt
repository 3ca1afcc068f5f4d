/*
 * Sets up a resumable staging checkpoint for one module import from one source. It keeps the
 * stored staging feed and its per-category cursors only if cursors exist and all match the given
 * revision. Otherwise it clears them along with their generations and staged global data. It then
 * runs discovery once and stores a fresh generation whose categories all start at page 1.
 */
package pt.liga.iptv.repository

import androidx.room.withTransaction
import java.util.UUID
import pt.liga.iptv.domain.Category
import pt.liga.iptv.domain.Module
import pt.liga.iptv.persistence.CategoryEntity
import pt.liga.iptv.persistence.FeedEntity
import pt.liga.iptv.persistence.LigaDao
import pt.liga.iptv.persistence.LigaDatabase
import pt.liga.iptv.persistence.PortalCategoryEntity

class IntegralStalkerCheckpoints(
    private val db: LigaDatabase,
    private val generations: GenerationStore
) {
    private val dao: LigaDao = db.dao()

    suspend fun prepare(
        source: String,
        module: Module,
        revision: String,
        discover: suspend () -> List<Pair<Category, String>>
    ): Prepared {
        // The import cursors and the staging feed use different key prefixes for the same module
        // name, so each module of a source gets its own checkpoint.
        val importKey = "IMPORT:${module.name}"
        val checkpointKey = "STAGING:${module.name}"
        var stage = dao.feed(source, checkpointKey)
        var cursors = dao.portalModuleCategories(source, importKey)
        // This val holds the feed so the transaction block can read its generation, which the
        // mutable stage variable would not allow.
        val stale = stage
        // An existing staging checkpoint is dropped when it has no cursors or any cursor is from another revision.
        if (stale != null && (cursors.isEmpty() || cursors.any { it.revision != revision })) {
            // The cleanup runs in one transaction, so a failure keeps the old checkpoint whole
            // instead of leaving part of it.
            db.withTransaction {
                cursors.forEach { generations.removeGeneration(it.generation) }
                generations.removeGeneration(stale.generation)
                dao.deleteFeed(source, checkpointKey)
                dao.deletePortalModule(source, importKey)
                generations.discardStagedGlobal(source, module)
            }
            stage = null
        }
        if (stage == null) {
            // Discovery runs before any transaction opens, so if it throws, nothing is stored.
            val discoveredCategories = discover()
            val fresh = FeedEntity(source, checkpointKey, UUID.randomUUID().toString(), System.currentTimeMillis())
            db.withTransaction {
                dao.saveFeed(fresh)
                // Each batch of up to 500 pairs writes categories under the new generation and
                // cursors that link each category key to its portal id. For example, 1,200 pairs
                // are written as 500, 500 and 200.
                discoveredCategories.asSequence().chunked(500).forEach { rows ->
                    dao.insertCategories(rows.map { (category, _) ->
                        CategoryEntity(
                            fresh.generation,
                            category.key,
                            category.name,
                            category.ordinal,
                            category.adult
                        )
                    })
                    dao.savePortalCategories(rows.map { (category, id) ->
                        PortalCategoryEntity(
                            source,
                            importKey,
                            category.key,
                            id,
                            // Portal pages count from 1.
                            nextPage = 1,
                            revision = revision
                        )
                    })
                }
            }
            stage = fresh
            // The cursors are read back from the database, so the result holds the rows as stored.
            cursors = dao.portalModuleCategories(source, importKey)
        }
        // Both paths leave stage non-null here.
        return Prepared(checkNotNull(stage), cursors)
    }

    data class Prepared(
        val stage: FeedEntity,
        val cursors: List<PortalCategoryEntity>
    )
}
