/*
 * Shows three day buttons in a row. Clicking one writes its offset into the caller's shared day
 * state, and the button whose offset equals that state is drawn as selected.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/*
 * Separador de dia (Anteontem / Ontem / Hoje). A posição 0..2 na lista
 * corresponde ao offset de dia -2..0.
 */
@Composable
internal fun DayTabs(
    day: MutableIntState,
    modifier: Modifier,
) {
    LazyRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(count = 3) {
            // Index 0 gives offset -2 and index 2 gives offset 0, which falls to the else branch
            // as today.
            val offset = it - 2
            val label = when (offset) {
                -2 -> "Anteontem"
                -1 -> "Ontem"
                else -> "Hoje"
            }
            LigaAction(
                label = label,
                onClick = { day.intValue = offset },
                selected = day.intValue == offset,
            )
        }
    }
}
