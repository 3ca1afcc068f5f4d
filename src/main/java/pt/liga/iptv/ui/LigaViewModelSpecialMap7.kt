package pt.liga.iptv.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LigaViewModelSpecialMap7(private val thisUnsafeTransform: Flow<BrowseSelection>) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    // Each upstream selection is forwarded as its source, repeats included.
    thisUnsafeTransform.collect(LigaViewModelSpecialMap7Collector(collector))
  }
}
