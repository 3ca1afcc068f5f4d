/*
 * Shows a Compose confirmation dialog where the receiver of a source transfer decides how the
 * incoming lists are applied. Two pieces of local state, the chosen apply mode and a
 * delete-confirmation flag, feed a single ready flag that gates the accept button. On accept, both
 * values go through SourceTransferReceivePolicyV1.approvedMode before onAccept is called. The
 * sender's requested mode and auto-acceptance request are only displayed and never preselect
 * anything. Replace-all can be chosen only when allowDestructiveReplace is true, and then also
 * needs an explicit checkbox confirmation; busy disables both buttons.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pt.liga.iptv.backup.SourceTransferApplyModeV1
import pt.liga.iptv.backup.SourceTransferReceivePolicyV1
import kotlin.collections.take
import kotlin.ranges.coerceAtLeast

@Composable
fun SourceTransferReceiveDialog(
    incomingSourceNames: List<String>,
    existingSourceCount: Int,
    requestedMode: SourceTransferApplyModeV1,
    requestAutomaticAcceptance: Boolean = false,
    onDismiss: () -> Unit,
    onAccept: (SourceTransferApplyModeV1) -> Unit,
    allowDestructiveReplace: Boolean = false,
    onReject: () -> Unit = onDismiss,
    busy: Boolean = false,
    feedback: String? = null,
) {
    // Starts at ADD_OR_UPDATE whatever requestedMode says, so replace-all always needs a
    // deliberate tap; remember keeps the choice across recompositions while the dialog stays
    // composed.
    var receiverChoice by remember {
        mutableStateOf(SourceTransferApplyModeV1.ADD_OR_UPDATE)
    }
    // Cleared whenever either radio row is tapped, so a confirmation given for one selection never
    // carries over to the next.
    var confirmedDelete by remember { mutableStateOf(false) }
    // Example: busy false, three names, allowDestructiveReplace true, choice REPLACE_ALL and
    // confirmedDelete false gives false until the checkbox is ticked. With allowDestructiveReplace
    // false, REPLACE_ALL alone makes it false. An empty name list makes it false in every case.
    val ready = !busy &&
        incomingSourceNames.isNotEmpty() &&
        (allowDestructiveReplace || receiverChoice != SourceTransferApplyModeV1.REPLACE_ALL) &&
        (
            receiverChoice != SourceTransferApplyModeV1.REPLACE_ALL ||
                confirmedDelete
            )
    // Tapping outside or pressing back calls onDismiss, while the Rejeitar button calls onReject,
    // which is the same callback unless the caller passes another.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = ready,
                onClick = {
                    if (ready) {
                        // The raw choice and the confirmation flag are both handed to
                        // approvedMode, and its result, not receiverChoice itself, is what reaches
                        // onAccept.
                        onAccept(
                            SourceTransferReceivePolicyV1.approvedMode(
                                receiverChoice,
                                confirmedDelete,
                            ),
                        )
                    }
                },
            ) { Text("Receber") }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = onReject) { Text("Rejeitar") }
        },
        title = {
            Text("Receber ${incomingSourceNames.size} lista(s)")
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 390.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Only REPLACE_ALL is worded as replacement; any other requested mode is shown as
                // keeping the existing lists.
                Text(
                    text = "O remetente pediu: " +
                        if (requestedMode == SourceTransferApplyModeV1.REPLACE_ALL) {
                            "substituir todas as listas"
                        } else {
                            "manter as listas existentes"
                        },
                    color = LigaDesign.muted,
                    style = LigaDesign.caption,
                )
                Text(
                    text = "A decisão final é tua. As listas recebidas só serão aplicadas depois de confirmares.",
                    color = LigaDesign.text,
                    style = LigaDesign.body,
                )
                // Purely informational: nothing in this dialog acts on the auto-acceptance
                // request, and the accept button is still required.
                if (requestAutomaticAcceptance) {
                    Text(
                        text = "O remetente pediu aceitação automática. Este dispositivo ainda exige confirmação nesta versão.",
                        color = LigaDesign.muted,
                        style = LigaDesign.caption,
                    )
                }
                // At most eight names are listed, keeping the scrollable body, capped at 390dp,
                // short for large transfers.
                incomingSourceNames.take(8).forEach { name ->
                    Text(name, color = LigaDesign.text, style = LigaDesign.caption)
                }
                // Example: eleven incoming names show eight names and then "E mais 3 lista(s)...".
                if (incomingSourceNames.size > 8) {
                    Text(
                        "E mais ${incomingSourceNames.size - 8} lista(s)...",
                        color = LigaDesign.muted,
                        style = LigaDesign.caption,
                    )
                }
                // Rendered in the error colour only when the caller supplies a non-null message,
                // such as a failure from a previous attempt.
                feedback?.let { message ->
                    Text(
                        text = message,
                        color = LigaDesign.error,
                        style = LigaDesign.caption,
                    )
                }
                Text("Como queres receber?", color = LigaDesign.text, style = LigaDesign.body)
                // The whole row takes the tap; the RadioButton has a null onClick, so it only
                // reflects receiverChoice and does not handle input itself.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            receiverChoice = SourceTransferApplyModeV1.ADD_OR_UPDATE
                            confirmedDelete = false
                        },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(
                        selected = receiverChoice == SourceTransferApplyModeV1.ADD_OR_UPDATE,
                        onClick = null,
                    )
                    Text(
                        text = "Manter as listas existentes e adicionar / actualizar",
                        color = LigaDesign.text,
                        style = LigaDesign.caption,
                    )
                }
                // Exactly one of this notice and the replace-all row below is shown, depending on
                // allowDestructiveReplace.
                if (!allowDestructiveReplace) {
                    Text(
                        text = "A substituição total está indisponível nesta versão. " +
                            "As listas locais serão mantidas.",
                        color = LigaDesign.muted,
                        style = LigaDesign.caption,
                    )
                }
                if (allowDestructiveReplace) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Selecting replace-all also resets the confirmation, so the
                                // checkbox must be ticked again after every switch back to this
                                // option.
                                receiverChoice = SourceTransferApplyModeV1.REPLACE_ALL
                                confirmedDelete = false
                            },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            selected = receiverChoice == SourceTransferApplyModeV1.REPLACE_ALL,
                            onClick = null,
                        )
                        Text(
                            text = "Apagar todas as listas existentes e substituir",
                            color = LigaDesign.text,
                            style = LigaDesign.caption,
                        )
                    }
                }
                // Shown whenever the choice is REPLACE_ALL; existingSourceCount is clamped so a
                // negative count is shown as 0.
                if (receiverChoice == SourceTransferApplyModeV1.REPLACE_ALL) {
                    Text(
                        text = "Atenção: serão eliminadas as ${existingSourceCount.coerceAtLeast(0)} " +
                            "listas locais e os respectivos dados associados, ficando apenas " +
                            "as listas recebidas. Não será possível desfazer sem backup.",
                        color = LigaDesign.error,
                        style = LigaDesign.caption,
                    )
                    // Tapping the row flips the flag; the Checkbox has a null onCheckedChange, so
                    // only this row changes confirmedDelete, which in turn updates ready.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { confirmedDelete = !confirmedDelete },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = confirmedDelete, onCheckedChange = null)
                        Text(
                            text = "Confirmo que quero apagar todas as listas deste dispositivo",
                            color = LigaDesign.error,
                            style = LigaDesign.caption,
                        )
                    }
                }
            }
        },
    )
}
