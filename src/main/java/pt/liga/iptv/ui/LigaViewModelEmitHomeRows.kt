package pt.liga.iptv.ui

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun LigaViewModel.emitHomeRows(
    query: LigaViewModel.HomeQuery,
    collector: FlowCollector<LigaViewModel.HomeRows>,
) {
    // Queries run in sequence, LIVE then MOVIE then SERIES, each passing 24 and the hide flag.
    collector.emit(
        LigaViewModel.HomeRows(
            repository.recentByKind(
                query.source, "LIVE", 24, query.hide,
            ),
            repository.recentByKind(
                query.source, "MOVIE", 24, query.hide,
            ),
            repository.recentByKind(
                query.source, "SERIES", 24, query.hide,
            ),
        ),
    )
}
