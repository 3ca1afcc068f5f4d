package pt.liga.iptv.ui.v2

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
 * Lazy-list item for confirming a full replace. Unlike the auto-accept row it takes no busy flag,
 * so it can always be toggled.
 */
private class SourceTransferPickerReplaceConfirm(
    private val confirmedReplace: MutableState<Boolean>,
) : @Composable LazyItemScope.() -> Unit {

    @Composable
                    override fun invoke(itemScope: LazyItemScope) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("source-transfer-replace-confirm")
                                .clickable {
                                    confirmedReplace.value = !confirmedReplace.value
                                }
                                .padding(vertical = 6.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The checkbox is display-only, and the row handles the toggle. Its
                            // own test tag lets tests read the checked state apart from the row.
                            Checkbox(
                                checked = confirmedReplace.value,
                                onCheckedChange = null,
                                modifier = Modifier.testTag(
                                    "source-transfer-replace-confirm-check",
                                ),
                            )
                            Text(
                                "Confirmo o pedido de substituição total. Cada destinatário terá de confirmar novamente no seu dispositivo.",
                                color = LigaDesign.error,
                                style = LigaDesign.caption,
                            )
                        }
    }
}
