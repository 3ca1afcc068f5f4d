package pt.liga.iptv.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * request.second, the account key, is used only by the category listing; request.third reaches
 * every branch.
 */
private suspend fun FlowCollector<Any?>.browseFlow(
    viewModel: LigaViewModel,
    request: Triple<BrowseSelection, String, Boolean>
) = emitAll(
    when (request.first.destination) {
        Destination.SEARCH ->
            viewModel.repository.search(request.first.source, request.first.query, request.third)
        Destination.FAVOURITES ->
            viewModel.repository.activity(
                request.first.source,
                favouritesOnly = true,
                angebotOnly = request.third
            )
        // Recent and favourites differ only in favouritesOnly.
        Destination.RECENT ->
            viewModel.repository.activity(
                request.first.source,
                favouritesOnly = false,
                angebotOnly = request.third
            )
        else ->
            viewModel.repository.contents(
                accountKey = request.second,
                levelTwoId = request.first.category,
                "",
                angebotOnly = request.third
            )
    }
)
