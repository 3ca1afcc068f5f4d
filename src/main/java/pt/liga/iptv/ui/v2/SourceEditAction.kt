/*
 * A no-argument callback that, when run, puts its source into the shared editing state and clears
 * the edit configuration.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.runtime.MutableState
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.persistence.SourceEntity

private class SourceEditAction(
    private val source: SourceEntity,
    private val editing: MutableState<SourceEntity?>,
    private val editConfig: MutableState<SourceConfig?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = source
        // Cleared on every run, so a configuration held from an earlier edit is dropped.
        editConfig.value = null
    }
}
