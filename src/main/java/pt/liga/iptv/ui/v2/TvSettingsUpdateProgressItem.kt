/*
 * Returns a lazy-list item drawing one full-width update progress bar, indeterminate or
 * determinate depending on verifyingUpdate; both branches carry the same test tag, so tests find
 * the bar in either mode.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import pt.liga.iptv.update.LigaUpdateState

/**
 * Indeterminate bar while verifying; otherwise the download percentage, clamped to 0..1.
 */
internal fun TvSettingsUpdateProgressItem(
    verifyingUpdate: Boolean,
    updateState: State<LigaUpdateState>,
): @Composable LazyItemScope.() -> Unit = {
    if (verifyingUpdate) {
        LinearProgressIndicator(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("settings-update-progress"),
        )
    } else {
        // The lambda reads updateState.value each time the bar draws, not when it is remembered,
        // so new percentages show without recreating it; for example percent 45 gives 0.45 and 130
        // gives 1.
        val progressValue = remember(updateState) {
            { (updateState.value.percent / 100f).coerceIn(0f, 1f) }
        }
        LinearProgressIndicator(
            progress = progressValue,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("settings-update-progress"),
        )
    }
}
