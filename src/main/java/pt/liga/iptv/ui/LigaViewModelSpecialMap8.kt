package pt.liga.iptv.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LigaViewModelSpecialMap8(private val thisUnsafeTransform: Flow<BrowseSelection>) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    // Every selection becomes its source string; nothing is filtered or deduplicated.
    thisUnsafeTransform.collect(LigaViewModelSpecialMap8Collector(collector))
  }
}
