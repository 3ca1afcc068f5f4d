package pt.liga.iptv.ui.v2

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.DisposableEffectResult

/** Stores the first visible channel index when the grid leaves composition. */
private class FirstChannelIndexDisposable(
    private val gridState: LazyGridState,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition and saves the grid's first visible item index at
     * that moment.
     */
    override fun dispose() {
        TvNavState.setFirstChannelIndex(gridState.firstVisibleItemIndex)
    }
}
