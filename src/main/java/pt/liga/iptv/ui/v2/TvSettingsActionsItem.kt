package pt.liga.iptv.ui.v2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import pt.liga.iptv.persistence.SourceEntity
import pt.liga.iptv.repository.SyncStatus
import pt.liga.iptv.ui.LigaViewModel

/**
 * Settings row with the copy and clear diagnostic actions. In compact mode they stack at full
 * width; otherwise they sit side by side.
 */
internal class TvSettingsActionsItem(
    private val compact: Boolean,
    private val clipboard: ClipboardManager,
    private val report: String,
    private val vm: LigaViewModel,
    private val currentSource: SourceEntity?,
    private val clearing: MutableState<Boolean>,
    private val syncing: State<SyncStatus?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        if (compact) {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Keyed on report, so a click copies the text shown now, not the report captured
                // at first composition.
                val copyReport = remember(clipboard, report, vm) {
                    {
                        clipboard.setText(AnnotatedString(report))
                        vm.message.value = "Diagnóstico copiado."
                    }
                }
                LigaAction("Copiar diagnóstico", onClick = copyReport, modifier = Modifier.fillMaxWidth())
                // Only opens the confirmation; nothing is cleared here.
                val openClearConfirmation = remember {
                    { clearing.value = true }
                }
                // Clearing needs a current source and stays disabled while a sync is running
                // (syncing non-null).
                LigaAction(
                    "Limpar diagnóstico",
                    onClick = openClearConfirmation,
                    enabled = currentSource != null && syncing.value == null,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Same keys as the compact branch, for the same reason.
                val copyReport = remember(clipboard, report, vm) {
                    {
                        clipboard.setText(AnnotatedString(report))
                        vm.message.value = "Diagnóstico copiado."
                    }
                }
                LigaAction("Copiar diagnóstico", onClick = copyReport)
                val openClearConfirmation = remember {
                    { clearing.value = true }
                }
                LigaAction(
                    "Limpar diagnóstico",
                    onClick = openClearConfirmation,
                    enabled = currentSource != null && syncing.value == null,
                )
            }
        }
    }
}
