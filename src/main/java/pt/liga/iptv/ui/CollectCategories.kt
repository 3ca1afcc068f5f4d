package pt.liga.iptv.ui

import androidx.paging.PagingData
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend fun FlowCollector<PagingData<CategoryEntity>>.collectCategories(value: Pair<String, Boolean>, model: LigaViewModel) {
    val (source, movies) = value
    // A blank source yields empty paging data and never reaches the repository.
    emitAll(if (source.isBlank()) flowOf(PagingData.empty()) else model.repository.categories(source, movies))
}
