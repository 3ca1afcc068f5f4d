/*
 * Returns a lazy-list item captioning the update step, the seconds spent in it and the attempt
 * number; because it reads both states' values, it refreshes when either one changes.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import pt.liga.iptv.update.LigaUpdateState

/**
 * Current update step, the seconds spent in it and the connection attempt number.
 */
internal fun TvSettingsUpdateStageItem(
    updateState: State<LigaUpdateState>,
    otaClock: MutableState<Long>,
): @Composable LazyItemScope.() -> Unit = {
    val elapsedSeconds = if (updateState.value.stepStartedMs <= 0 || otaClock.value <= 0) {
        // A timestamp at zero or below counts as unset and shows 0 s; otherwise a negative gap
        // clamps to 0 and milliseconds round down to seconds, so clock 12_500 minus start 10_000
        // gives 2 s.
        0L
    } else {
        ((otaClock.value - updateState.value.stepStartedMs).coerceAtLeast(0L)) / 1_000L
    }
    val step = updateState.value.step.ifBlank { "início" }
    val attempt = updateState.value.attempt
    Text(
        "Etapa: $step · $elapsedSeconds s · ligação $attempt",
        color = LigaDesign.muted,
        style = LigaDesign.caption,
        modifier = Modifier.testTag("settings-update-stage"),
    )
}
