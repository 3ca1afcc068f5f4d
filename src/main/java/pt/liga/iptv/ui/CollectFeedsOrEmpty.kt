package pt.liga.iptv.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import pt.liga.iptv.persistence.FeedEntity

/**
 * A blank source emits null, which differs from the repository emitting an empty feed list.
 */
private suspend fun FlowCollector<List<FeedEntity>?>.collectFeedsOrEmpty(source: String, model: LigaViewModel) =
    emitAll(if (source.isBlank()) flowOf(null) else model.repository.feeds(source).playerLiveFeedMapped())
