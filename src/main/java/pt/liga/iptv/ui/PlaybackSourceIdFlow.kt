package pt.liga.iptv.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PlaybackSourceIdFlow(
    private val upstream: Flow<PlaybackState?>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // A null state, row or sourceId emits an empty string instead of being skipped.
        upstream.collect { playback -> collector.emit(playback?.row?.sourceId.orEmpty()) }
    }
}
