/*
 * Shows a Compose dialog for listing, importing, exporting, restoring and deleting encrypted local
 * backups. The composable keeps all dialog state in remembered MutableState values and passes
 * snapshots of them, plus setter callbacks, to LocalBackupsDialogV2Content. The private suspend
 * actions at the bottom receive the same MutableState objects and write their results back into
 * them. Export, import, restore and delete all run through perform, which allows one job at a
 * time, toggles busy and turns failures into a feedback message. Restore and delete first open a
 * second confirmation AlertDialog and launch their action only from its confirm button.
 */
package pt.liga.iptv.ui.v2

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import pt.liga.iptv.backup.LocalBackupManagerV2
import pt.liga.iptv.backup.LocalEncryptedBackupStoreV2
import pt.liga.iptv.backup.NumericBackupTransferV2
import pt.liga.iptv.backup.PortalOfflineBackupClientV2
import pt.liga.iptv.ui.LigaViewModel

/**
 * Hosts the backup dialog and its two confirmation dialogs. transfer and portalBackup are only
 * forwarded to the content. lastSource, hideAdult, resumePlayback and defaultEpgUrl are also used
 * to create the safety backup during a restore.
 */
@Composable
fun LocalBackupsDialogV2(
    manager: LocalBackupManagerV2,
    vm: LigaViewModel,
    transfer: NumericBackupTransferV2?,
    portalBackup: PortalOfflineBackupClientV2? = null,
    lastSource: String,
    hideAdult: Boolean,
    resumePlayback: Boolean,
    defaultEpgUrl: String,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Starts empty and is filled by the LaunchedEffect below. After that, each action that adds or
    // removes a backup reloads it from manager.local.list().
    val records = remember { mutableStateOf(emptyList<LocalEncryptedBackupStoreV2.Stored>()) }
    val created = remember { mutableStateOf<LocalBackupManagerV2.Created?>(null) }
    val codeDraft = remember { mutableStateOf("") }
    val previewText = remember { mutableStateOf("") }
    val selectedId = remember { mutableStateOf<String?>(null) }
    val askDelete = remember { mutableStateOf<String?>(null) }
    val confirmRestoreId = remember { mutableStateOf<String?>(null) }
    val previewedRestoreId = remember { mutableStateOf<String?>(null) }
    val committingRestore = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val feedback = remember { mutableStateOf("") }
    val exportId = remember { mutableStateOf<String?>(null) }

    val recipientId = remember { mutableStateOf("") }
    val trustedIds = remember { mutableStateOf<List<String>>(emptyList()) }
    val remotePending =
        remember { mutableStateOf<List<PortalOfflineBackupClientV2.Pending>>(emptyList()) }
    // Holds the coroutine started by perform so the content can see it. perform's finally block
    // clears it back to null.
    val activeJob = remember { mutableStateOf<kotlinx.coroutines.Job?>(null) }

    // Keyed on manager, so the list loads once on entry and again only if a different manager
    // instance is passed in.
    LaunchedEffect(manager) { records.value = manager.local.list() }

    // Returns without doing anything when busy is already true. A second request while a job runs
    // is dropped, not queued. Otherwise it shows the message at once and launches the action in
    // the composition's scope.
    fun perform(message: String, action: suspend () -> Unit) {
        if (busy.value) return
        busy.value = true
        feedback.value = message
        activeJob.value =
            scope.launch {
                try {
                    action()
                } catch (e: CancellationException) {
                    feedback.value = "Transferência cancelada sem alterar as listas locais."
                    throw e
                } catch (_: Exception) {
                    // Any other failure is swallowed here. The user sees only this generic
                    // message, and no detail of the exception.
                    feedback.value = "Operação não concluída. O backup existente não foi apagado."
                } finally {
                    // Runs on success, failure and cancellation alike, so the dialog's buttons are
                    // always re-enabled once the job ends.
                    busy.value = false
                    activeJob.value = null
                }
            }
    }

    val exportLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/octet-stream")
        ) { uri ->
            val id = exportId.value
            // Cleared before the null checks so that a cancelled picker cannot leave a stale id
            // for the next export.
            exportId.value = null
            // A null uri means the user closed the document picker. In that case nothing is
            // launched and busy is never set.
            if (uri == null || id == null) return@rememberLauncherForActivityResult
            perform("A exportar cópia cifrada...") {
                exportBackupAction(manager = manager, id = id, uri = uri, feedback = feedback)
            }
        }

    val importLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri == null) return@rememberLauncherForActivityResult
            perform("A importar ficheiro cifrado...") {
                importBackupAction(
                    manager = manager,
                    uri = uri,
                    records = records,
                    selectedId = selectedId,
                    feedback = feedback,
                )
            }
        }

    // Tapping outside the dialog and the Fechar button are both blocked while busy, so the dialog
    // cannot close during a running job.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        confirmButton = {
            TextButton(onClick = onDismiss, enabled = !busy.value) {
                Text("Fechar")
            }
        },
        modifier = Modifier.widthIn(max = 580.dp),
        title = { Text("Backups locais") },
        text = {
            LocalBackupsDialogV2Content(
                manager = manager,
                lastSource = lastSource,
                hideAdult = hideAdult,
                resumePlayback = resumePlayback,
                defaultEpgUrl = defaultEpgUrl,
                busy = busy.value,
                created = created.value,
                records = records.value,
                selectedId = selectedId.value,
                codeDraft = codeDraft.value,
                preview = previewText.value,
                previewedRestoreId = previewedRestoreId.value,
                feedback = feedback.value,
                committingRestore = committingRestore.value,
                activeJob = activeJob.value,
                recipientId = recipientId.value,
                remotePending = remotePending.value,
                trustedIds = trustedIds.value,
                portalBackup = portalBackup,
                transfer = transfer,
                clipboard = clipboard,
                onCreated = { created.value = it },
                onRecords = { records.value = it },
                onSelected = { selectedId.value = it },
                onCodeDraft = { codeDraft.value = it },
                onPreview = { previewText.value = it },
                onPreviewedRestore = { previewedRestoreId.value = it },
                onFeedback = { feedback.value = it },
                onTransferIds = { trustedIds.value = it },
                onRemotePending = { remotePending.value = it },
                onRecipientId = { recipientId.value = it },
                onExportId = { exportId.value = it },
                onAskDelete = { askDelete.value = it },
                onConfirmRestore = { confirmRestoreId.value = it },
                exportLauncher = exportLauncher,
                importLauncher = importLauncher,
                perform = ::perform,
            )
        },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    )

    // The confirmation appears whenever confirmRestoreId holds a backup id. target captures that
    // id before the confirm button clears the state.
    confirmRestoreId.value?.let { target ->
        AlertDialog(
            onDismissRequest = {
                if (!busy.value) {
                    // Dismissal is ignored while a job is running.
                    confirmRestoreId.value = null
                }
            },
            title = { Text("Restaurar este backup?") },
            text = {
                Text(
                    "A aplicação criará primeiro uma cópia local de segurança da configuração atual. " +
                        "Depois substituirá fontes, preferências, favoritos, histórico, EPGs e caches " +
                        "do perfil ativo com esta cópia validada."
                )
            },
            confirmButton = {
                TextButton(
                    enabled = !busy.value,
                    onClick = {
                        confirmRestoreId.value = null
                        committingRestore.value = true
                        perform("A guardar cópia de segurança antes do restauro...") {
                            // The confirmation is closed and committingRestore is set before
                            // launching. restoreBackupAction resets committingRestore in its
                            // finally block, whether the restore succeeds or fails.
                            restoreBackupAction(
                                manager = manager,
                                targetId = target,
                                vm = vm,
                                codeDraft = codeDraft,
                                lastSource = lastSource,
                                hideAdult = hideAdult,
                                resumePlayback = resumePlayback,
                                defaultEpgUrl = defaultEpgUrl,
                                created = created,
                                records = records,
                                previewedRestoreId = previewedRestoreId,
                                selectedId = selectedId,
                                previewText = previewText,
                                feedback = feedback,
                                committingRestore = committingRestore,
                            )
                        }
                    },
                ) {
                    Text("Restaurar")
                }
            },
            dismissButton = {
                TextButton(enabled = !busy.value, onClick = { confirmRestoreId.value = null }) { Text("Cancelar") }
            },
        )
    }

    // Unlike the restore confirmation, this dialog can be dismissed while busy. askDelete is
    // cleared only by a successful delete, so after a failure the dialog stays open beside the
    // error message.
    askDelete.value?.let { target ->
        AlertDialog(
            onDismissRequest = { askDelete.value = null },
            title = { Text("Apagar backup local?") },
            text = { Text("O envelope cifrado será removido e o wrapper será invalidado.") },
            confirmButton = {
                TextButton(
                    enabled = !busy.value,
                    onClick = {
                        perform("A eliminar backup seleccionado...") {
                            deleteBackupAction(
                                manager = manager,
                                target = target,
                                records = records,
                                selectedId = selectedId,
                                previewText = previewText,
                                askDelete = askDelete,
                                feedback = feedback,
                            )
                        }
                    }
                ) {
                    Text("Apagar")
                }
            },
            dismissButton = { TextButton(onClick = { askDelete.value = null }) { Text("Cancelar") } },
        )
    }
}


/**
 * Writes the stored encrypted copy to the uri chosen in CreateDocument. Any exception propagates
 * to perform, which replaces the success message with the failure message.
 */
private suspend fun exportBackupAction(manager: LocalBackupManagerV2, id: String, uri: Uri, feedback: MutableState<String>) {
    manager.local.exportToDocument(id, uri)
    feedback.value = "Cópia cifrada exportada para fora da aplicação."
}

/**
 * After importing, it reloads the whole list so the new entry appears, then selects the imported
 * id. The restore path is never touched.
 */
private suspend fun importBackupAction(manager: LocalBackupManagerV2, uri: Uri, records: MutableState<List<LocalEncryptedBackupStoreV2.Stored>>, selectedId: MutableState<String?>, feedback: MutableState<String>) {
    val imported = manager.local.importDocument(uri)
    records.value = manager.local.list()
    selectedId.value = imported.id
    feedback.value = "Backup cifrado importado e guardado. Nenhuma configuração foi alterada."
}

/**
 * Opens the verified backup with its stored key or the typed code, then hands it to the view
 * model, which saves a safety backup of the current configuration before replacing it.
 */
private suspend fun restoreBackupAction(
    manager: LocalBackupManagerV2,
    targetId: String,
    vm: LigaViewModel,
    codeDraft: MutableState<String>,
    lastSource: String,
    hideAdult: Boolean,
    resumePlayback: Boolean,
    defaultEpgUrl: String,
    created: MutableState<LocalBackupManagerV2.Created?>,
    records: MutableState<List<LocalEncryptedBackupStoreV2.Stored>>,
    previewedRestoreId: MutableState<String?>,
    selectedId: MutableState<String?>,
    previewText: MutableState<String>,
    feedback: MutableState<String>,
    committingRestore: MutableState<Boolean>,
) {
    try {
        // Uses the stored recovery key for targetId when recoveryKeys.read returns one. When it
        // returns null, the code typed into codeDraft is used instead. A failed preview throws
        // before vm is called, so nothing is replaced.
        val payload = manager.preview(targetId, manager.local.recoveryKeys.read(targetId) ?: codeDraft.value)
        vm.commitConfirmedBackupReplacementV2(payload) {
            // This lambda is the step that saves the current configuration. It stores the new
            // Created result so the content can show it.
            created.value = manager.create(lastSource, hideAdult, resumePlayback, defaultEpgUrl)
        }
        // Reloaded so the safety backup just created by the lambda shows up in the list.
        records.value = manager.local.list()
        // The selection and preview state are cleared because they describe the backup's state
        // before the restore.
        selectedId.value = null
        previewedRestoreId.value = null
        previewText.value = ""
        feedback.value = "Backup restaurado. A configuração anterior ficou guardada numa cópia local de segurança."
    } finally {
        // Resets the committing flag even when preview or the commit throws. The exception still
        // reaches perform's catch after this runs.
        committingRestore.value = false
    }
}

private suspend fun deleteBackupAction(
    manager: LocalBackupManagerV2,
    target: String,
    records: MutableState<List<LocalEncryptedBackupStoreV2.Stored>>,
    selectedId: MutableState<String?>,
    previewText: MutableState<String>,
    askDelete: MutableState<String?>,
    feedback: MutableState<String>,
) {
    // The second argument is passed as true here, because the user has already confirmed in the
    // delete dialog.
    manager.local.deleteAfterConfirmation(target, true)
    records.value = manager.local.list()
    // The selection and preview are cleared only when the deleted backup was the selected one. Any
    // other selection is kept.
    if (selectedId.value == target) {
        selectedId.value = null
        previewText.value = ""
    }
    // Closing the confirmation happens only after the delete and the list reload have succeeded.
    askDelete.value = null
    feedback.value = "Backup eliminado neste dispositivo."
}
