package pt.liga.iptv.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import pt.liga.iptv.persistence.FeedEntity

/**
 * Forwards every feed list the repository emits for this source id, unchanged.
 */
private suspend fun FlowCollector<List<FeedEntity>>.collectFeeds(value: String, model: LigaViewModel) = emitAll(model.repository.feeds(value))
