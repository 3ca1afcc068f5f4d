/*
 * Shows a diagnostic report as muted caption text, cut to twelve lines with an ellipsis while the
 * boolean state is false and shown in full while it is true.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow

internal class TvSettingsDiagnosticLogText(
    private val report: String,
    private val showFullLog: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        // Both limits read the same state, so one change to showFullLog recomposes the text and
        // switches maxLines and overflow together.
        Text(
            report,
            modifier = Modifier.fillMaxWidth().testTag("settings-diagnostic-log"),
            color = LigaDesign.muted,
            style = LigaDesign.caption,
            maxLines = if (isShowingFullLog(showFullLog)) Int.MAX_VALUE else 12,
            overflow = if (isShowingFullLog(showFullLog)) TextOverflow.Clip else TextOverflow.Ellipsis,
        )
    }
}

private fun isShowingFullLog(showFullLog: MutableState<Boolean>): Boolean = showFullLog.value
