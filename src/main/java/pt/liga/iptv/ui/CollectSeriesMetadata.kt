package pt.liga.iptv.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * With no series selected, emits a single null instead of querying the repository.
 */
private suspend fun FlowCollector<SeriesMetadataEntity?>.collectSeriesMetadata(value: SeriesSelection?, model: LigaViewModel) =
    emitAll(if (value == null) flowOf(null) else model.repository.seriesMetadata(value.row.sourceId, value.row.id))
