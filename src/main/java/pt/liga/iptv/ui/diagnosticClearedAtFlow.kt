package pt.liga.iptv.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Forwards the repository stream for this source; blank ids are not filtered.
 */
private suspend fun FlowCollector<Any?>.diagnosticClearedAtFlow(viewModel: LigaViewModel, sourceId: String) =
    emitAll(viewModel.repository.diagnosticClearedAt(sourceId))
