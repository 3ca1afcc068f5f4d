/*
 * Renders the scrollable body of a dialog for managing encrypted backups on this device: creating,
 * importing, exporting, verifying, deleting and restoring them, plus sending and receiving through
 * a portal client or a numeric-ID transfer client. The composable keeps no state of its own. Every
 * value arrives as a parameter and every change leaves through an on* callback, so the caller owns
 * all state. Slow actions go through perform, which runs one of the private suspend helpers below.
 * Each helper calls the backup manager or a client and then pushes results back through the
 * callbacks. Restoring is offered only after verifyBackup marks the selected id as previewed.
 */
package pt.liga.iptv.ui.v2

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Job
import pt.liga.iptv.backup.LigaNumericDeviceIdV2
import pt.liga.iptv.backup.LocalBackupManagerV2
import pt.liga.iptv.backup.LocalEncryptedBackupStoreV2
import pt.liga.iptv.backup.NumericBackupTransferV2
import pt.liga.iptv.backup.PortalOfflineBackupClientV2

/**
 * Most action buttons are disabled while busy. The recovery-code copy button under a created
 * backup and the cancel button are not, so they still work mid-operation. The portal and transfer
 * sections appear only when their client is non-null.
 */
@Composable
internal fun LocalBackupsDialogV2Content(
    manager: LocalBackupManagerV2,
    lastSource: String,
    hideAdult: Boolean,
    resumePlayback: Boolean,
    defaultEpgUrl: String,
    busy: Boolean,
    created: LocalBackupManagerV2.Created?,
    records: List<LocalEncryptedBackupStoreV2.Stored>,
    selectedId: String?,
    codeDraft: String,
    preview: String,
    previewedRestoreId: String?,
    feedback: String,
    committingRestore: Boolean,
    activeJob: Job?,
    recipientId: String,
    remotePending: List<PortalOfflineBackupClientV2.Pending>,
    trustedIds: List<String>,
    portalBackup: PortalOfflineBackupClientV2?,
    transfer: NumericBackupTransferV2?,
    clipboard: ClipboardManager,
    onCreated: (LocalBackupManagerV2.Created?) -> Unit,
    onRecords: (List<LocalEncryptedBackupStoreV2.Stored>) -> Unit,
    onSelected: (String?) -> Unit,
    onCodeDraft: (String) -> Unit,
    onPreview: (String) -> Unit,
    onPreviewedRestore: (String?) -> Unit,
    onFeedback: (String) -> Unit,
    onTransferIds: (List<String>) -> Unit,
    onRemotePending: (List<PortalOfflineBackupClientV2.Pending>) -> Unit,
    onRecipientId: (String) -> Unit,
    onExportId: (String) -> Unit,
    onAskDelete: (String) -> Unit,
    onConfirmRestore: (String?) -> Unit,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    // Runs a background operation of the dialog, showing the given progress message.
    perform: (String, suspend () -> Unit) -> Unit
) {
    // The height cap plus verticalScroll keeps the dialog at most 480dp tall; content beyond that
    // scrolls inside the column instead of growing the dialog.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 480.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            "Os backups ficam neste aparelho, cifrados. Uma desinstalação apaga o armazenamento interno: guarda também uma cópia numa pasta externa.",
            color = LigaDesign.muted,
            style = LigaDesign.caption
        )
        TextButton(
            onClick = {
                perform("A criar snapshot completo cifrado...") {
                    // Exceptions from createSnapshot are not caught here, so they reach perform.
                    createSnapshot(
                        manager = manager,
                        lastSource = lastSource,
                        hideAdult = hideAdult,
                        resumePlayback = resumePlayback,
                        defaultEpgUrl = defaultEpgUrl,
                        onCreated = onCreated,
                        onSelected = onSelected,
                        onRecords = onRecords,
                        onFeedback = onFeedback
                    )
                }
            },
            enabled = !busy
        ) { Text("Criar backup local") }
        // This block shows only while created is non-null, which createSnapshot sets after a
        // successful snapshot.
        created?.let { item ->
            Text(
                "Código de recuperação deste backup (guarda-o em segurança):",
                color = LigaDesign.text,
                style = LigaDesign.caption
            )
            Text(item.recoveryCode, color = LigaDesign.text, style = LigaDesign.body)
            // Copying happens directly on the UI thread, without perform, so it also works while
            // another operation is busy.
            TextButton(onClick = {
                clipboard.setText(AnnotatedString(item.recoveryCode))
                onFeedback("Código copiado. Guarda-o fora do aparelho.")
            }) { Text("Copiar código manualmente") }
        }
        // The picker accepts any MIME type. The chosen Uri goes back to whoever registered
        // importLauncher, not to this composable.
        TextButton(onClick = { importLauncher.launch(arrayOf("*/*")) }, enabled = !busy) {
            Text("Importar ficheiro .liga")
        }

        if (portalBackup != null) {
            Text("Envio de backups pelo Portal · ID fixo", color = LigaDesign.text, style = LigaDesign.body)
            Text(
                "O destino pode estar desligado. A Cloudflare guarda apenas o ficheiro cifrado, por um máximo de 7 dias. O receptor aceita e guarda-o localmente; nenhuma lista é restaurada automaticamente.",
                color = LigaDesign.muted,
                style = LigaDesign.caption
            )
            OutlinedTextField(
                value = recipientId,
                // Recipient IDs keep only ASCII digits, at most 8.
                onValueChange = { value -> onRecipientId(value.filter { it in '0'..'9' }.take(8)) },
                label = { Text("ID LIGA destino") },
                enabled = !busy,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            TextButton(
                onClick = {
                    perform("A consultar backups cifrados pendentes...") {
                        fetchPending(portalBackup, onRemotePending, onFeedback)
                    }
                },
                enabled = !busy
            ) { Text("Receber backup pendente") }
            // The size is shown in whole KB by integer division, so 1500 bytes shows as 1 KB and
            // anything under 1024 bytes shows as 0 KB; only the first 8 characters of the transfer
            // id are shown.
            remotePending.forEach { pending ->
                Text(
                    "Backup pendente ${pending.transferId.take(8)} · ${pending.size / 1024} KB",
                    color = LigaDesign.text,
                    style = LigaDesign.caption
                )
                Row {
                    TextButton(
                        onClick = {
                            perform("A receber e verificar backup cifrado...") {
                                // The full current pending list is passed in so the helper can
                                // drop the received entry from it afterwards.
                                receivePending(
                                    portalBackup,
                                    pending,
                                    manager,
                                    remotePending,
                                    onSelected,
                                    onRecords,
                                    onRemotePending,
                                    onFeedback
                                )
                            }
                        },
                        enabled = !busy
                    ) { Text("Receber") }
                    TextButton(
                        onClick = {
                            perform("A rejeitar backup...") {
                                // If reject throws, the pending list is left unchanged, because
                                // the removal inside rejectPending runs only after reject returns.
                                rejectPending(portalBackup, pending, remotePending, onRemotePending, onFeedback)
                            }
                        },
                        enabled = !busy
                    ) { Text("Rejeitar") }
                }
            }
        }

        if (transfer != null) {
            Text("Transferir para ID LIGA", color = LigaDesign.text, style = LigaDesign.body)
            Text(
                "O backup é enviado cifrado e guardado no receptor. O destino tem de estar online em «Receber backup». Não é restaurado automaticamente.",
                color = LigaDesign.muted,
                style = LigaDesign.caption
            )
            TextButton(
                onClick = {
                    perform("A abrir a recepção neste dispositivo...") {
                        // This suspends in transfer.receive until a backup arrives or the job is
                        // cancelled through the cancel button.
                        openReceiver(transfer, manager, onFeedback, onSelected, onRecords)
                    }
                },
                enabled = !busy
            ) { Text("Receber backup") }
            TextButton(
                onClick = {
                    perform("A consultar aparelhos emparelhados...") {
                        fetchTrusted(transfer, onTransferIds, onFeedback)
                    }
                },
                enabled = !busy
            ) { Text("Ver IDs emparelhados") }
            // Each trusted id must parse as an Int, since toInt runs during composition before
            // formatting. Tapping one copies the raw id, not the formatted text, into recipientId.
            trustedIds.forEach { id ->
                TextButton(onClick = { onRecipientId(id) }, enabled = !busy) { Text(LigaNumericDeviceIdV2.format(id.toInt())) }
            }
            // This field applies the same digit filter as the portal field and edits the same
            // recipientId. When both clients are present, two fields show and change one value.
            OutlinedTextField(
                value = recipientId,
                onValueChange = { value -> onRecipientId(value.filter { it in '0'..'9' }.take(8)) },
                label = { Text("ID LIGA destino") },
                enabled = !busy,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }

        if (records.isEmpty()) {
            Text(
                "Ainda não existem backups guardados neste dispositivo.",
                color = LigaDesign.muted,
                style = LigaDesign.caption
            )
        }
        records.forEach { stored ->
            val modified = remember(stored.modifiedAt) {
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(Date(stored.modifiedAt))
            }
            Text(
                "Backup ${stored.id.take(8)} · $modified · ${stored.size / 1024} KB",
                color = LigaDesign.text,
                style = LigaDesign.caption
            )
            Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Selecting a record clears the code draft and preview and resets the
                    // previewed id. This hides the restore button until the newly selected backup
                    // is verified.
                    TextButton(
                        onClick = {
                            onSelected(stored.id)
                            onCodeDraft("")
                            onPreview("")
                            onPreviewedRestore(null)
                            onFeedback("O backup pode ser verificado com a chave local ou com o código de recuperação.")
                        },
                        enabled = !busy
                    ) { Text("Verificar") }
                    TextButton(
                        onClick = {
                            onExportId(stored.id)
                            exportLauncher.launch("LIGA-backup-${stored.id}.liga")
                        },
                        enabled = !busy
                    ) { Text("Exportar") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Sending needs exactly 8 characters. The recipient fields keep only digits
                    // and cap input at 8, so a length of 8 means a complete numeric ID.
                    portalBackup?.let { client ->
                        TextButton(
                            onClick = {
                                perform("A enviar backup cifrado para o ID $recipientId...") {
                                    sendToPortal(
                                        client,
                                        stored,
                                        recipientId,
                                        onFeedback
                                    )
                                }
                            },
                            enabled = !busy && recipientId.length == 8
                        ) { Text("Enviar para ID LIGA") }
                    }
                    transfer?.let { client ->
                        TextButton(
                            onClick = {
                                perform("A enviar backup cifrado para o ID $recipientId...") {
                                    sendToTransfer(
                                        client,
                                        stored,
                                        recipientId,
                                        onFeedback
                                    )
                                }
                            },
                            enabled = !busy && recipientId.length == 8
                        ) { Text("Enviar para outro PC") }
                    }
                    // This only asks the caller to delete; confirming and removing the record
                    // happen outside this composable.
                    TextButton(onClick = { onAskDelete(stored.id) }, enabled = !busy) { Text("Revogar/eliminar") }
                }
            }
        }

        // Inside this block, it is the selectedId captured at composition, and both buttons below
        // act on that id.
        selectedId?.let {
            OutlinedTextField(
                value = codeDraft,
                onValueChange = { onCodeDraft(it.trim().take(80)) },
                label = { Text("Código de recuperação opcional") },
                enabled = !busy,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            TextButton(
                onClick = {
                    perform("A verificar integridade e conteúdo...") {
                        verifyBackup(manager, it, codeDraft, onPreview, onPreviewedRestore, onFeedback)
                    }
                },
                enabled = !busy
            ) { Text("Verificar integridade e conteúdo") }
            TextButton(
                onClick = {
                    perform("A obter código de recuperação...") {
                        copyRecoveryCode(manager, it, clipboard, onFeedback)
                    }
                },
                enabled = !busy
            ) { Text("Copiar código para este backup") }
        }

        if (preview.isNotBlank()) Text(preview, color = LigaDesign.text, style = LigaDesign.caption)
        // The restore button needs the verified id to equal the current selection. Choosing
        // another record, creating a snapshot or receiving a backup changes selectedId, which
        // hides the button until that backup is verified.
        if (previewedRestoreId != null && previewedRestoreId == selectedId) {
            TextButton(onClick = { onConfirmRestore(previewedRestoreId) }, enabled = !busy) {
                Text("Restaurar após confirmação")
            }
        }

        Text(
            "Receber ou verificar não altera as listas. O restauro exige pré-visualização e confirmação; cria sempre uma cópia local de segurança.",
            color = LigaDesign.muted,
            style = LigaDesign.caption
        )
        if (feedback.isNotBlank()) Text(feedback, color = LigaDesign.text, style = LigaDesign.caption)
        // Cancel is hidden while a restore is being committed, so only the other operations can be
        // interrupted; a null activeJob makes the tap do nothing.
        if (busy && !committingRestore) {
            TextButton(onClick = { activeJob?.cancel() }) { Text("Cancelar operação") }
        }
    }
}


/**
 * Each step runs in order and only after the previous one returns, so a failure in manager.create
 * leaves created, the selection and the list untouched. Errors are not caught here and propagate
 * to perform.
 */
private suspend fun createSnapshot(
    manager: LocalBackupManagerV2,
    lastSource: String?,
    hideAdult: Boolean,
    resumePlayback: Boolean,
    defaultEpgUrl: String,
    onCreated: (LocalBackupManagerV2.Created?) -> Unit,
    onSelected: (String?) -> Unit,
    onRecords: (List<LocalEncryptedBackupStoreV2.Stored>) -> Unit,
    onFeedback: (String) -> Unit,
) {
        val created = manager.create(lastSource, hideAdult, resumePlayback, defaultEpgUrl)
        onCreated(created)
        // The new backup becomes the selection, which opens the recovery-code field and verify
        // buttons for it.
        onSelected(created.file.id)
        // The list is re-read from local storage rather than appended to, so it matches what the
        // store actually holds after creation.
        onRecords(manager.local.list())
        onFeedback("Backup guardado: ${created.sources} lista(s) e ${created.activityRows} entrada(s) de actividade.")
}

/**
 * The returned list replaces the previous pending list entirely rather than being merged into it.
 */
private suspend fun fetchPending(
    portalBackup: PortalOfflineBackupClientV2,
    onRemotePending: (List<PortalOfflineBackupClientV2.Pending>) -> Unit,
    onFeedback: (String) -> Unit
) {
    val list = portalBackup.pending()
    onRemotePending(list)
    onFeedback(if (list.isEmpty()) "Não existem backups pendentes para este ID." else list.size.toString() + " backup(s) à espera de recepção.")
}

/**
 * Nothing in the UI changes unless portalBackup.receive returns. After that, the local list is
 * re-read, the received entry leaves the pending list and the saved backup is selected, but it is
 * not restored.
 */
private suspend fun receivePending(
    portalBackup: PortalOfflineBackupClientV2,
    item: PortalOfflineBackupClientV2.Pending,
    manager: LocalBackupManagerV2,
    remotePending: List<PortalOfflineBackupClientV2.Pending>,
    onSelected: (String?) -> Unit,
    onRecords: (List<LocalEncryptedBackupStoreV2.Stored>) -> Unit,
    onRemotePending: (List<PortalOfflineBackupClientV2.Pending>) -> Unit,
    onFeedback: (String) -> Unit
) {
    val saved = portalBackup.receive(item)
    val list = manager.local.list()
    onRecords(list)
    val remaining = arrayListOf<PortalOfflineBackupClientV2.Pending>()
    // Every entry whose transferId matches the received item is removed, including duplicates; a
    // new list is handed to onRemotePending rather than mutating the one passed in.
    remotePending.forEach { if (it.transferId != item.transferId) remaining.add(it) }
    onRemotePending(remaining)
    onSelected(saved.id)
    onFeedback("Backup recebido e guardado localmente, sem restaurar listas. Usa Verificar e Restaurar quando quiseres.")
}

private suspend fun rejectPending(
    portalBackup: PortalOfflineBackupClientV2,
    item: PortalOfflineBackupClientV2.Pending,
    remotePending: List<PortalOfflineBackupClientV2.Pending>,
    onRemotePending: (List<PortalOfflineBackupClientV2.Pending>) -> Unit,
    onFeedback: (String) -> Unit
) {
    portalBackup.reject(item)
    val remaining = arrayListOf<PortalOfflineBackupClientV2.Pending>()
    // The filtering matches receivePending: all entries sharing the rejected transferId are
    // dropped, and the rest keep their order.
    remotePending.forEach { if (it.transferId != item.transferId) remaining.add(it) }
    onRemotePending(remaining)
    onFeedback("Backup rejeitado. Nenhum dado foi alterado.")
}

/**
 * While transfer.receive runs, its status messages overwrite the feedback text. The final message
 * replaces the last status once the backup has been saved and the local list refreshed.
 */
private suspend fun openReceiver(
    transfer: NumericBackupTransferV2,
    manager: LocalBackupManagerV2,
    onFeedback: (String) -> Unit,
    onSelected: (String?) -> Unit,
    onRecords: (List<LocalEncryptedBackupStoreV2.Stored>) -> Unit
) {
    // Progress messages from the transfer are shown as feedback while receiving
    val saved = transfer.receive { status -> onFeedback(status) }
    val list = manager.local.list()
    onRecords(list)
    onSelected(saved.id)
    onFeedback("Backup recebido, verificado e guardado localmente. Nenhuma lista foi restaurada.")
}

private suspend fun fetchTrusted(
    transfer: NumericBackupTransferV2,
    onTransferIds: (List<String>) -> Unit,
    onFeedback: (String) -> Unit
) {
    // The returned ids replace the previous trusted list; with none, only the message changes and
    // the list empties.
    val ids = transfer.trustedDestinations()
    onTransferIds(ids)
    onFeedback(if (ids.isEmpty()) "Ainda não existem aparelhos emparelhados." else "${ids.size} aparelho(s) emparelhado(s).")
}

/**
 * Only the first 8 characters of the returned transfer id are shown. The message states that the
 * backup is queued, not yet received.
 */
private suspend fun sendToPortal(
    portalBackup: PortalOfflineBackupClientV2,
    item: LocalEncryptedBackupStoreV2.Stored,
    recipientId: String,
    onFeedback: (String) -> Unit,
) {
        val sent = portalBackup.send(item.id, recipientId)
        onFeedback("Backup colocado na caixa do destinatário. " +
            "ID de envio: ${sent.transferId.take(8)}. " +
            "Ainda não foi recebido nem restaurado.")
}

private suspend fun sendToTransfer(
    transfer: NumericBackupTransferV2,
    item: LocalEncryptedBackupStoreV2.Stored,
    recipientId: String,
    onFeedback: (String) -> Unit,
) {
        // Status updates from the transfer stream into feedback during the send, and the final
        // confirmation replaces them once send returns.
        val result = transfer.send(
            item.id,
            recipientId,
            { status -> onFeedback(status) },
        )
        onFeedback(
            "Backup confirmado no destino: ${result.totalBytes / 1024} KB guardados.")
}

private suspend fun verifyBackup(
    manager: LocalBackupManagerV2,
    id: String,
    codeDraft: String,
    onPreview: (String) -> Unit,
    onPreviewedRestore: (String?) -> Unit,
    onFeedback: (String) -> Unit,
) {
        // A key already stored for this id takes precedence, so the typed draft is ignored
        // whenever one exists.
        val savedCode = manager.local.recoveryKeys.read(id)
        val code = savedCode ?: codeDraft
        // If preview throws, for example on a wrong code, the steps below never run: no key is
        // stored, and the preview and restore button stay as they were.
        val payload = manager.preview(id, code)
        // Keep the entered code on this device once it has been verified.
        if (savedCode == null) {
            manager.local.recoveryKeys.save(id, code)
        }
        onPreview(
            "Cópia verificada: ${payload.sources.size} lista(s), " +
                "${payload.activity.size} favoritos/histórico, e preferências. Nada foi restaurado.")
        // Marking this id as previewed is what enables the restore button, as long as it is still
        // the selected id.
        onPreviewedRestore(id)
        onFeedback("Integridade confirmada. Chave preservada neste dispositivo.")
}

private suspend fun copyRecoveryCode(
    manager: LocalBackupManagerV2,
    id: String,
    clipboard: ClipboardManager,
    onFeedback: (String) -> Unit,
) {
        // With no stored key, error throws an IllegalStateException carrying this message, which
        // propagates to perform; the clipboard is then left unchanged.
        val code = manager.local.recoveryKeys.read(id)
            ?: error("Não existe chave local.")
        clipboard.setText(AnnotatedString(code))
        onFeedback("Código de recuperação copiado. Guarda-o fora da LIGA.")
}
