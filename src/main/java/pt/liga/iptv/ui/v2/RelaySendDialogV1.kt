/*
 * Shows a dialog in which the user picks some of the given sources, types a session code and asks
 * the sender to push the chosen lists through a relay. The selection, code, busy flag, progress
 * text and running job are remembered Compose state. Sending is allowed only when nothing is
 * running, at least one list is chosen and the code passes RelaySessionCodeV1.validate. The send
 * runs in a coroutine from the dialog's scope and streams progress into the feedback text until a
 * summary or an error replaces it. Dismissing cancels that coroutine before calling onDismiss.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import pt.liga.iptv.persistence.SourceEntity
import pt.liga.iptv.portal.RelaySenderV1
import pt.liga.iptv.portal.RelaySessionCodeV1

@Composable
fun RelaySendDialogV1(
    sources: List<SourceEntity>,
    sender: RelaySenderV1,
    onDismiss: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Holds the chosen source ids; an id may outlive its source if the sources list changes.
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var feedback by remember { mutableStateOf("") }
    var job by remember { mutableStateOf<Job?>(null) }
    // Keeps only ids that are still in sources, in the sources' order, so the count and the ids
    // sent ignore stale entries.
    val selectedIds = sources.map { it.id }.filter(selected::contains)
    // Recomputed only when the code changes; any exception from validate counts as an invalid
    // code.
    val codeValid = remember(code) { runCatching { RelaySessionCodeV1.validate(code) }.isSuccess }
    val canSend = !busy && selectedIds.isNotEmpty() && codeValid
    // Cancels any running send before handing control back to the caller.
    fun dismiss() { job?.cancel(); onDismiss() }
    AlertDialog(
        onDismissRequest = ::dismiss,
        modifier = Modifier.widthIn(max = 560.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false),
        title = { LigaThemedTitle("Pedir envio através do relay") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                Text("O destino tem de estar online em «Receber listas». Não é necessário registar aparelhos.", style = LigaDesign.caption, color = LigaDesign.muted)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Listas (${selectedIds.size}/${sources.size})", color = LigaDesign.text, modifier = Modifier.weight(1f))
                    // Toggles all or none: with 3 sources and 3 selected it clears the selection;
                    // with 2 of 3 selected it selects all 3.
                    TextButton(onClick = { selected = if (selectedIds.size == sources.size) emptySet() else sources.map { it.id }.toSet() }, enabled = !busy && sources.isNotEmpty()) {
                        Text(if (selectedIds.size == sources.size) "Limpar" else "Todas", color = LigaDesign.accent, style = LigaDesign.caption)
                    }
                }
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 235.dp)) {
                    items(sources, key = { it.id }) { source ->
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // Disabled while busy, so the selection cannot change during a send.
                            Checkbox(checked = source.id in selected, enabled = !busy, onCheckedChange = { checked -> selected = if (checked) selected + source.id else selected - source.id })
                            Text(source.name, modifier = Modifier.weight(1f), color = LigaDesign.text)
                        }
                    }
                }
                // Trims and caps the input at 60 characters, and clears the old feedback so it
                // does not describe an earlier code.
                OutlinedTextField(value = code, onValueChange = { code = it.trim().take(60); feedback = "" }, modifier = Modifier.fillMaxWidth(), enabled = !busy, singleLine = true, label = { Text("Código da sessão") })
                Text("O relay não guarda listas. Uma sessão permite uma transferência cifrada e termina após a confirmação.", style = LigaDesign.caption, color = LigaDesign.muted)
                // Shown only when there is text, so the empty initial state takes no space.
                if (feedback.isNotBlank()) Text(feedback, style = LigaDesign.caption, color = LigaDesign.text)
            }
        },
        confirmButton = {
            TextButton(enabled = canSend, onClick = {
                if (!canSend) return@TextButton
                val ids = selectedIds.toList()
                val sessionCode = code
                busy = true
                feedback = "A iniciar ligação ao destino..."
                job = scope.launch {
                    // Whether the send succeeds or fails, the finally block clears busy so the
                    // controls become usable again.
                    try {
                        // The code is validated just before sending; each progress event replaces
                        // the feedback text until the final result.
                        val completed = sender.send(ids, RelaySessionCodeV1.validate(sessionCode)) { event -> feedback = event }
                        // Reports how many lists arrived and whether the destination applied or
                        // refused them, for example "Envio concluído: 2 lista(s) aplicadas no
                        // destino.".
                        feedback = "Envio concluído: ${completed.sourceCount} lista(s) ${if (completed.applied) "aplicadas" else "recusadas"} no destino."
                    } catch (error: Throwable) { feedback = friendlyError(error) } finally { busy = false }
                }
            }) { Text(if (busy) "A enviar..." else "Enviar") }
        },
        dismissButton = { TextButton(onClick = ::dismiss) { Text(if (busy) "A aguardar..." else "Cancelar") } }
    )
}

/**
 * Draws the dialog title in the app's heading style and text colour.
 */
@Composable
private fun LigaThemedTitle(text: String) {
    Text(text, color = LigaDesign.text, style = LigaDesign.h2)
}

/** The app's own refusals (an invalid code, a wrong key) are shown as they are; other failures get one text. */
private fun friendlyError(error: Throwable): String =
    (error as? IllegalArgumentException)?.message ?: "Não foi possível concluir o envio. Confirma o código e a ligação do destino."
