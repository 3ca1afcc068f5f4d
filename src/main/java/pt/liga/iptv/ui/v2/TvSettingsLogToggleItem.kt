/*
 * Renders a full-width action in a lazy list item that flips a boolean state; its caption names
 * the view a click switches to, such as "Mostrar resumo" while the full log shows.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class TvSettingsLogToggleItem(
    private val showFullLog: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        val caption = if (isShowingFullLog(showFullLog)) "Mostrar resumo" else "Mostrar log completo"
        // The lambda is created only once, but it reads the state when clicked, so each click
        // negates the current value, turning false into true and true into false.
        val toggleLog = remember {
            {
                setShowingFullLog(showFullLog, !isShowingFullLog(showFullLog))
            }
        }
        LigaAction(
            caption,
            onClick = toggleLog,
            modifier = Modifier.fillMaxWidth().testTag("settings-log-toggle"),
        )
    }
}

private fun isShowingFullLog(showFullLog: MutableState<Boolean>): Boolean = showFullLog.value

private fun setShowingFullLog(showFullLog: MutableState<Boolean>, value: Boolean) {
    showFullLog.value = value
}
