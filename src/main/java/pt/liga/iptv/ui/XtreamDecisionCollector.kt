package pt.liga.iptv.ui

import kotlinx.coroutines.flow.FlowCollector

// Applies a pending Xtream decision: a confirmation adds the source to the
// confirmed set, a rejection dismisses the suggestion.
internal class XtreamDecisionCollector(
    private val viewModel: LigaViewModel,
) : FlowCollector<Pair<String, Boolean>?> {
    override suspend fun emit(value: Pair<String, Boolean>?) {
        value ?: return
        // Null means nothing is pending. The decision is cleared before it is applied, so it is
        // handled once.
        viewModel.xtreamDecision.value = null
        if (value.second) {
            viewModel.confirmedXtream.value =
                viewModel.confirmedXtream.value + value.first
        } else {
            viewModel.dismissXtreamSuggestion(value.first)
        }
    }
}
