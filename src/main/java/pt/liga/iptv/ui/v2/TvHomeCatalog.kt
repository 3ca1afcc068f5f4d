/*
 * Builds three paged content rails, one per module, for the selected source. The deduplicated
 * source id drives the repository's feed list, and each rail combines both with the adult-content
 * flag to pick its module's feed generation. Paging restarts only when id, generation or flag
 * changes, and results are cached in the given scope.
 */
package pt.liga.iptv.ui.v2

import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.paging.filter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import pt.liga.iptv.domain.Module
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.repository.CatalogRepository
import pt.liga.iptv.ui.BrowseSelection

class TvHomeCatalog(
    private val repository: CatalogRepository,
    selection: StateFlow<BrowseSelection>,
    private val hideAdult: StateFlow<Boolean?>,
    private val requested: StateFlow<Set<String>>,
    private val scope: CoroutineScope,
) {
    private val source = selection.map { it.source }.distinctUntilChanged()
    /**
     * Pairing each feed list with its source id lets rails spot lists that still belong to a
     * previous source.
     */
    private val feeds = source.flatMapLatest { id ->
        repository.feeds(id).map { id to it }
    }

    /**
     * These must stay below source and feeds because rail reads them during construction.
     */
    val live = rail(Module.LIVE)
    val movies = rail(Module.MOVIES)
    val series = rail(Module.SERIES)

    private fun rail(module: Module): Flow<PagingData<ContentEntity>> = combine(
        source,
        feeds,
        hideAdult,
        requested,
    ) { id, snapshot, hide, _ ->
        // Generation of this module's feed for the selected source; empty while the feeds belong to another source
        val generation = snapshot
            .takeIf { it.first == id }
            ?.second
            ?.find { it.sourceId == id && it.module == module.name }
            ?.generation
            .orEmpty()
        Triple(id, generation, hide)
    }.distinctUntilChanged().flatMapLatest { (id, generation, hide) ->
        if (id.isBlank() || generation.isBlank() || hide == null) flowOf(PagingData.empty())
        else repository.contents(
            generation = generation,
            category = "",
            query = "",
            hideAdult = hide,
        )
            .map { data ->
                data.filter {
                    // Rows are rechecked against the current id and generation, so rows from
                    // another source or generation are dropped.
                    it.sourceId == id && it.generation == generation && TvHomePolicy.matchesModule(module, it)
                }
            }
    }.cachedIn(scope)
}
