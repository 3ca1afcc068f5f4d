package pt.liga.iptv.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Forwards the repository's attempts stream for this media id unchanged.
 */
private suspend fun FlowCollector<Any?>.attemptsFlow(viewModel: LigaViewModel, mediaId: String) =
    emitAll(viewModel.repository.attempts(mediaId))
