/*
 * Renders one lazy-list row whose checkbox shows a caller-owned boolean state, with a label and
 * caption beside it, and flips that state when the row is tapped.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Taps write straight into hideLinkOnRecipient, so the caller's state changes and recomposition
 * redraws the checkbox; busy only blocks taps and does not change what is shown.
 */
@Composable
private fun LazyItemScope.HideLinkItemContent(
    busy: Boolean,
    hideLinkOnRecipient: MutableState<Boolean>,
) {
    // While busy is true the clickable is disabled, so taps leave the value unchanged; the test
    // tag lets UI tests find this row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("send-hide-link")
            .clickable(enabled = !busy) { hideLinkOnRecipient.value = !hideLinkOnRecipient.value }
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The whole row handles the toggle, so the checkbox has no handler of its own.
        Checkbox(
            checked = hideLinkOnRecipient.value,
            onCheckedChange = null,
        )
        // Weight 1f gives the text all width left after the checkbox, so long captions wrap inside
        // the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Ocultar endereço da lista no destino", style = LigaDesign.body, color = LigaDesign.text)
            Text(
                "Oculta os campos de ligação na interface LIGA, mas não impede a sua extracção no aparelho.",
                style = LigaDesign.caption,
                color = LigaDesign.muted,
            )
        }
    }
}
