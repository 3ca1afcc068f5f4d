package pt.liga.iptv.ui.v2

import androidx.compose.runtime.MutableState
import pt.liga.iptv.persistence.SourceEntity

private class SourceTransferPickerToggleSource(
    private val sourceSelection: Set<String>,
    private val source: SourceEntity,
    private val selectedSourceIds: MutableState<Set<String>>,
) : () -> Unit {

    override fun invoke() {
                        // The new set is built from the sourceSelection snapshot, not the current
                        // state. An id that is present is removed; one that is absent is added.
                        selectedSourceIds.value =
                            if (source.id in sourceSelection) sourceSelection - source.id
                            else sourceSelection + source.id
        }
}
