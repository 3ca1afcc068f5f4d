package pt.liga.iptv.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * No selection emits null; with the flag the series feed is requested, otherwise "EPISODES:42" for
 * row id 42.
 */
private suspend fun FlowCollector<Any?>.metadataFeedFlow(viewModel: LigaViewModel, request: Pair<SeriesSelection?, Boolean>) =
    emitAll(
        request.first?.let { selection ->
            viewModel.repository.metadataFeed(
                selection.row.sourceId,
                if (request.second) "SERIES" else "EPISODES:${selection.row.id}"
            )
        } ?: flowOf(null)
    )
