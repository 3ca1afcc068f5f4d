package pt.liga.iptv.ui

import kotlinx.coroutines.flow.FlowCollector

internal class LigaViewModelSpecialMap8Collector<T>(private val thisUnsafeFlow: FlowCollector<String>) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // Non-BrowseSelection values fail this cast with ClassCastException; only source is emitted.
    thisUnsafeFlow.emit((value as BrowseSelection).source)
  }
}
