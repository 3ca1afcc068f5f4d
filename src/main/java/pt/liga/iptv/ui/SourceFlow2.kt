package pt.liga.iptv.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collecting re-collects upstream, so each collector gets its own sequence of sources.
 */
class SourceFlow2(
    private val upstream: Flow<BrowseSelection>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect { collector.emit(it.source) }
    }
}
