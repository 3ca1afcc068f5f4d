package pt.liga.iptv.ui

import kotlinx.coroutines.flow.FlowCollector
import pt.liga.iptv.persistence.SourceEntity

// When the selected source is no longer among the known sources, selects the
// emitted one instead.
internal class MissingSourceCollector(
    private val viewModel: LigaViewModel,
) : FlowCollector<SourceEntity?> {
    override suspend fun emit(value: SourceEntity?) {
        value ?: return
        // Switches only when the current selection matches no known source, so a still-valid
        // choice is kept.
        if (viewModel.sources.value.none { it.id == viewModel.selection.value.source }) {
            viewModel.selectSource(value.id)
        }
    }
}
