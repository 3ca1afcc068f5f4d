package pt.liga.iptv.ui

import androidx.paging.PagingData
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend fun FlowCollector<PagingData<String>>.collectSeasons(value: Pair<Pair<Pair<SeriesSelection?, String>, Boolean>, Boolean>, model: LigaViewModel) {
    // Unwraps as ((selection, source), download) and refresh, innermost pair last.
    val (selectionState, refresh) = value
    val (selectionAndSource, download) = selectionState
    val (selection, source) = selectionAndSource
    // Seasons load only for a selected series with download on; otherwise empty paging data is
    // emitted.
    emitAll(if (selection == null || !download) flowOf(PagingData.empty()) else model.repository.seasons(source, selection.row.id, refresh))
}
