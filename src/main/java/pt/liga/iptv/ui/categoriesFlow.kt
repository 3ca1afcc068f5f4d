package pt.liga.iptv.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * The pair's second element is passed as atTeaserStructure.
 */
private suspend fun FlowCollector<Any?>.categoriesFlow(viewModel: LigaViewModel, request: Pair<String, Boolean>) =
    emitAll(viewModel.repository.categories(request.first, atTeaserStructure = request.second))
