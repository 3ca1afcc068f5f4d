/*
 * Shows the receiving side of a relay transfer of source lists as a Compose dialog driven by the
 * `RelayReceiverV1` state flow. While that state carries a pending transfer, the composable hands
 * off to `SourceTransferReceiveDialog` and accepting calls `receiver.accept()`. Otherwise it shows
 * an `AlertDialog` with the session code, the status text and a button that starts the receiver,
 * or stops and restarts it. The local `busy` and `feedback` state is shared by both branches. The
 * receiver is stopped whenever this composable leaves composition.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import pt.liga.iptv.portal.RelayReceiverV1

@Composable
fun RelayReceiveDialogV1(
    existingSourceCount: Int,
    receiver: RelayReceiverV1,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val state by receiver.state.collectAsState()
    // While `busy` is true, the action buttons are disabled and dismiss requests are ignored. Each
    // coroutine resets it after `runCatching`, so a thrown exception still re-enables the
    // controls.
    var busy by remember { mutableStateOf(false) }
    // An empty string means there is no message. The pending branch turns blank into null, and the
    // main branch hides the caption when blank.
    var feedback by remember { mutableStateOf("") }

    // The effect is keyed on `receiver`, so passing a different receiver instance stops the old
    // one, just as closing the dialog does.
    DisposableEffect(receiver) {
        onDispose {
            receiver.stop()
        }
    }

    // A pending transfer takes priority over the code screen. The `return` below skips the
    // `AlertDialog` entirely for that recomposition.
    state.pending?.let { pending ->
        SourceTransferReceiveDialog(
            incomingSourceNames = pending.sourceNames,
            existingSourceCount = existingSourceCount,
            requestedMode = pending.requestedMode,
            busy = busy,
            feedback = feedback.ifBlank { null },
            onDismiss = { if (!busy) onDismiss() },
            onAccept = { _ ->
                if (!busy) {
                    busy = true
                    scope.launch {
                        // Any exception thrown by `accept()` is caught here. Its message, or the
                        // fixed fallback text when the message is null, becomes the feedback.
                        runCatching {
                            receiver.accept()
                            // The count shown comes from `pending.sourceNames`, captured when this
                            // branch was composed. For example, three incoming names produce "(3
                            // lista(s))".
                            feedback = "\'C\'edula recebida (${pending.sourceNames.size} lista(s)). Desligar ativa a lista automaticamente. Liga outra vez para recarregar sources."
                        }.onFailure {
                            feedback = it.message ?: "Falhou receber c\'edula."
                        }
                        busy = false
                    }
                }
            },
        )
        return
    }

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { dismissButtonText() }
        },
        modifier = Modifier.widthIn(max = 560.dp),
        title = { dialogTitleText() },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Abre esta janela no aparelho de destino e mantém a sessão ligada. O código só serve para uma transferência e expira em cinco minutos.",
                    color = LigaDesign.muted,
                    style = LigaDesign.body,
                )
                // A blank code is treated as no active session. In that case the start button
                // below is shown instead of the code and copy button.
                if (state.code.isNotBlank()) {
                    Text(
                        text = state.code,
                        color = LigaDesign.text,
                        style = LigaDesign.body,
                    )
                    // Copying only writes the code to the clipboard and sets feedback. It does not
                    // touch `busy`, so it stays enabled during a restart.
                    TextButton(onClick = {
                        clipboard.setText(AnnotatedString(state.code))
                        feedback = "Código copiado. Introduz na LIGA de origem."
                    }) { copyButtonText() }
                }
                Text(
                    text = state.status,
                    color = LigaDesign.muted,
                    style = LigaDesign.caption,
                )
                if (feedback.isNotBlank()) {
                    Text(
                        text = feedback,
                        color = LigaDesign.text,
                        style = LigaDesign.caption,
                    )
                }
                // These two branches mirror the check above: a blank code offers a first start,
                // and a non-blank code offers a restart.
                if (state.code.isBlank()) {
                    TextButton(
                        onClick = {
                            busy = true
                            scope.launch {
                                runCatching {
                                    receiver.start()
                                    feedback = "Pronto. Volta a gerar o código na origem."
                                }.onFailure {
                                    feedback = it.message ?: "Falhou preparar código."
                                }
                                busy = false
                            }
                        },
                        enabled = !busy,
                    ) { busyLabel(busy) }
                } else {
                    // `stop()` runs synchronously in the click handler before `busy` is set and
                    // `start()` is launched. This ends the current session before a new one is
                    // requested.
                    TextButton(
                        onClick = {
                            receiver.stop()
                            busy = true
                            scope.launch {
                                runCatching {
                                    receiver.start()
                                    feedback = "Sessão reiniciada. Gera novo código na origem."
                                }.onFailure {
                                    feedback = it.message ?: "Falhou reiniciar receptor."
                                }
                                busy = false
                            }
                        },
                        enabled = !busy,
                    ) { receiveButtonText() }
                }
            }
        },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    )
}

@Composable
private fun dialogTitleText() {
    Text("Receber listas através do relay", color = LigaDesign.text, style = LigaDesign.h2)
}

@Composable
private fun dismissButtonText() {
    Text("Fechar")
}

@Composable
private fun copyButtonText() {
    Text("Copiar código")
}

/**
 * The label switches to the preparing text while `busy` is true, which is when the start coroutine
 * launched above is running.
 */
@Composable
private fun busyLabel(busy: Boolean) {
    Text(if (busy) "A preparar..." else "Gerar código")
}

@Composable
private fun receiveButtonText() {
    Text("Gerar novo código")
}
