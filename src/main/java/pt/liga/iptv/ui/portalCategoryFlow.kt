package pt.liga.iptv.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * The triple's elements reach portalCategory in their stored order.
 */
private suspend fun FlowCollector<Any?>.portalCategoryFlow(viewModel: LigaViewModel, request: Triple<String, String, String>) =
    emitAll(viewModel.repository.portalCategory(request.first, request.second, request.third))
