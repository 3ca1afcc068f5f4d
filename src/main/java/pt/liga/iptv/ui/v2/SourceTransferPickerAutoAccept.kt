package pt.liga.iptv.ui.v2

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
 * Lazy-list item for the auto-accept request row. The flag lives in caller-owned state, so its
 * value is kept across recompositions of this row.
 */
private class SourceTransferPickerAutoAccept(
    private val busy: Boolean,
    private val requestAutomaticAcceptance: MutableState<Boolean>,
) : @Composable LazyItemScope.() -> Unit {

    @Composable
                    override fun invoke(itemScope: LazyItemScope) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("send-auto-accept")
                                .clickable(enabled = !busy) {
                                    requestAutomaticAcceptance.value =
                                        !requestAutomaticAcceptance.value
                                }
                                .padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // With a null onCheckedChange the checkbox only displays the value.
                            // The row's clickable is the single toggle path, so a tap on the box
                            // or the text flips the flag exactly once.
                            Checkbox(
                                checked = requestAutomaticAcceptance.value,
                                onCheckedChange = null,
                            )
                            // Weight gives the texts the width left after the checkbox, so the
                            // long caption wraps beside it.
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Text(
                                    "Solicitar aceitação automática",
                                    color = LigaDesign.text,
                                    style = LigaDesign.body,
                                )
                                Text(
                                    "Requer autorização prévia e uma versão LIGA compatível no destino; sem isso, será necessária aceitação manual.",
                                    color = LigaDesign.muted,
                                    style = LigaDesign.caption,
                                )
                            }
                        }
    }
}
