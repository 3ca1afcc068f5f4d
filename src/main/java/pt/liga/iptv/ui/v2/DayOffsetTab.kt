/*
 * Draws one day-offset entry of a lazy list; every entry shares dayOffsetState, so selecting one
 * entry marks it selected and clears the others.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

private class DayOffsetTab(
    private val offsets: List<Int>,
    private val dayOffsetState: MutableIntState,
) : @Composable LazyItemScope.(Int, Composer, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
            // index must fall within offsets, or the lookup throws.
            val offset = offsets[index]
            LigaAction(
                titleDay(offset),
                remember(dayOffsetState, offset) { { dayOffsetState.intValue = offset } },
                selected = dayOffsetState.intValue == offset,
            )
    }
}
