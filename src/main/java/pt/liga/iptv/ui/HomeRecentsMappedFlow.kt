package pt.liga.iptv.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class HomeRecentsMappedFlow<T>(
    private val upstream: Flow<T>,
) : Flow<LigaViewModel.HomeRows> {
    override suspend fun collect(collector: FlowCollector<LigaViewModel.HomeRows>) {
        // Each upstream value yields exactly one HomeRows emission, in order.
        upstream.collect(HomeRecentsMappedCollector(collector))
    }
}
