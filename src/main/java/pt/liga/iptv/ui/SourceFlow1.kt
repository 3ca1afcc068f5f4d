package pt.liga.iptv.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits every upstream selection's source, repeats included; nothing is filtered.
 */
class SourceFlow1(
    private val upstream: Flow<BrowseSelection>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect { collector.emit(it.source) }
    }
}
