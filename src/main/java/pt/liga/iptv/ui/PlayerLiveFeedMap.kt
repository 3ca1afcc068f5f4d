package pt.liga.iptv.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import pt.liga.iptv.persistence.FeedEntity

/**
 * Maps each list of feeds to its first LIVE-module feed, or null when there is none.
 */
class PlayerLiveFeedMap(
    private val upstream: kotlinx.coroutines.flow.Flow<List<FeedEntity>>,
) : Flow<FeedEntity?> {
    /**
     * Each collect call starts a new upstream collection and emits one value per upstream list.
     */
    override suspend fun collect(collector: FlowCollector<FeedEntity?>) =
        upstream.collect(PlayerLiveFeedMapCollector(collector))
}
