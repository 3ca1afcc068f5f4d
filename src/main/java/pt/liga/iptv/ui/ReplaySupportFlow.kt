package pt.liga.iptv.ui

import kotlinx.coroutines.flow.FlowCollector

/** Emits whether the given source supports replay. */
internal suspend fun FlowCollector<Boolean>.replaySupportFlow(model: LigaViewModel, source: String) {
    // Emits a single value; a repository exception reaches the collector.
    emit(model.repository.replaySupport(source))
}
