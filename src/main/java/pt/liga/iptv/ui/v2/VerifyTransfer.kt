package pt.liga.iptv.ui.v2

import pt.liga.iptv.backup.LocalBackupManagerV2
import pt.liga.iptv.backup.LocalEncryptedBackupStoreV2
import pt.liga.iptv.backup.NumericBackupTransferV2

internal suspend fun verifyTransfer(
    transfer: NumericBackupTransferV2,
    manager: LocalBackupManagerV2,
    feedback: androidx.compose.runtime.MutableState<String>,
    records: androidx.compose.runtime.MutableState<List<LocalEncryptedBackupStoreV2.Stored>>,
    selectedId: androidx.compose.runtime.MutableState<String>
) {
    // Progress messages from the transfer are shown as feedback while receiving
    val saved = transfer.receive { status -> feedback.value = status }
    // Re-reads the local store after saving so the new record is listed.
    val list = manager.local.list()
    records.value = list
    // Selects the received backup.
    selectedId.value = saved.id
    // Overwrites the last progress status once receiving completes.
    feedback.value = "Backup recebido, verificado e guardado localmente. Nenhuma lista foi restaurada."
}
