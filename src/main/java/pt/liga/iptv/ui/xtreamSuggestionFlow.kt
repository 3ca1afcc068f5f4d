package pt.liga.iptv.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend fun FlowCollector<Any?>.xtreamSuggestionFlow(viewModel: LigaViewModel, enteredBase: String) =
    emitAll(
        if (enteredBase.isBlank()) {
            flowOf(null)
        } else {
            viewModel.repository.xtreamSuggestion(enteredBase)
        }
    )
