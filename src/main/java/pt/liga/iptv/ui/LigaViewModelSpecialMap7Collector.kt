package pt.liga.iptv.ui

import kotlinx.coroutines.flow.FlowCollector

internal class LigaViewModelSpecialMap7Collector<T>(private val thisUnsafeFlow: FlowCollector<String>) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // Only BrowseSelection values are accepted; anything else throws ClassCastException here.
    thisUnsafeFlow.emit((value as BrowseSelection).source)
  }
}
