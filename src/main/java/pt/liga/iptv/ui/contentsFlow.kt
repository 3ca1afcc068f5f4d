package pt.liga.iptv.ui

import androidx.paging.PagingData
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * A blank first element yields empty paging data without querying the repository.
 */
private suspend fun FlowCollector<Any?>.contentsFlow(viewModel: LigaViewModel, request: Pair<String, Boolean>) =
    emitAll(
        if (request.first.isBlank()) {
            flowOf(PagingData.empty<pt.liga.iptv.domain.IptvMedia>())
        } else {
            viewModel.repository.contents(request.first, "", "", angebotOnly = request.second)
        }
    )
