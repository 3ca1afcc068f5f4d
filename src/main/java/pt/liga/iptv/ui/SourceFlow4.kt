package pt.liga.iptv.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits one source for each upstream selection, repeats included, in upstream order.
 */
class SourceFlow4(
    private val upstream: Flow<BrowseSelection>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect { collector.emit(it.source) }
    }
}
