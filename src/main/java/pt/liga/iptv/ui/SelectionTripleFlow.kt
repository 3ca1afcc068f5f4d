package pt.liga.iptv.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectionTripleFlow(
    private val upstream: Flow<BrowseSelection>,
) : Flow<Triple<String, String, String>> {
    override suspend fun collect(collector: FlowCollector<Triple<String, String, String>>) {
        upstream.collect { selection ->
            val module = selection.destination.module()
            // The order is source, module name, category. A destination with no module gives an
            // empty name, so all three strings are non-null.
            collector.emit(
                Triple(
                    selection.source,
                    module?.name.orEmpty(),
                    selection.category,
                ),
            )
        }
    }
}
