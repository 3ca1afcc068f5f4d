package pt.liga.iptv.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest

private suspend fun FlowCollector<LigaViewModel.HomeRows>.collectHomeRecents(value: LigaViewModel.HomeQuery, model: LigaViewModel) {
    // A blank source emits three empty lists; transformLatest cancels the running transform
    // whenever the activity version emits again.
    emitAll(if (value.source.isBlank()) flowOf(LigaViewModel.HomeRows(emptyList(), emptyList(), emptyList())) else model.repository.activityVersion(value.source).homeRecentsMapped().transformLatest(homeRecentsTransform(model, value)))
}
