package pt.liga.iptv.ui

import kotlinx.coroutines.flow.FlowCollector

import pt.liga.iptv.persistence.FeedEntity

class PlayerLiveFeedMapCollector(
    private val collector: FlowCollector<FeedEntity?>,
) : FlowCollector<List<FeedEntity>> {
    /**
     * An empty list or no "LIVE" match (case-sensitive) emits null.
     */
    override suspend fun emit(value: List<FeedEntity>) =
        collector.emit(value.firstOrNull { it.module == "LIVE" })
}
