/*
 * A no-argument callback that, when run, stores its source in the shared removing state and
 * changes nothing else.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.runtime.MutableState
import pt.liga.iptv.persistence.SourceEntity

private class SourceRemoveAction(
    private val source: SourceEntity,
    private val removing: MutableState<SourceEntity?>,
) : () -> Unit { override fun invoke() { removing.value = source } }
