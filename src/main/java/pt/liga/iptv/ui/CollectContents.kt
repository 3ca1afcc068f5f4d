package pt.liga.iptv.ui

import androidx.paging.PagingData
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend fun FlowCollector<PagingData<ContentEntity>>.collectContents(value: Pair<Triple<String, String, String>, Boolean>, model: LigaViewModel) {
    val (filters, movies) = value
    // Only a blank source short-circuits; blank category or query values still go to the
    // repository.
    val (source, categoryId, query) = filters
    emitAll(if (source.isBlank()) flowOf(PagingData.empty()) else model.repository.contents(sourceId = source, categoryId = categoryId, query = query, movies = movies))
}
