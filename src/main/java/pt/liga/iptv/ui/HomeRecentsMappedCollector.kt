package pt.liga.iptv.ui

import kotlinx.coroutines.flow.FlowCollector

// Maps each upstream number to a set of empty home rows.
internal class HomeRecentsMappedCollector<T>(
    private val collector: FlowCollector<LigaViewModel.HomeRows>,
) : FlowCollector<T> {
    /**
     * The cast throws unless every value is a non-null Number, ending collection.
     */
    override suspend fun emit(value: T) {
        (value as Number).toInt()
        val rows = LigaViewModel.HomeRows(
            recentsMovies = emptyList(),
            recentsSeries = emptyList(),
            favorites = emptyList(),
        )

        // The rows are always empty, whatever value arrived.
        collector.emit(rows)
    }
}
