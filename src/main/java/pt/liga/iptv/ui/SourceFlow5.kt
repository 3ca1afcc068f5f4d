package pt.liga.iptv.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Upstream errors and cancellation pass straight through to the collector.
 */
class SourceFlow5(
    private val upstream: Flow<BrowseSelection>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect { selection -> collector.emit(selection.source) }
    }
}
