package pt.liga.iptv.ui.v2

import pt.liga.iptv.backup.LocalBackupManagerV2
import pt.liga.iptv.backup.LocalEncryptedBackupStoreV2
import pt.liga.iptv.backup.PortalOfflineBackupClientV2

internal suspend fun receivePending(
    portalBackup: PortalOfflineBackupClientV2,
    item: PortalOfflineBackupClientV2.Pending,
    manager: LocalBackupManagerV2,
    records: androidx.compose.runtime.MutableState<List<LocalEncryptedBackupStoreV2.Stored>>,
    remotePending: androidx.compose.runtime.MutableState<List<PortalOfflineBackupClientV2.Pending>>,
    selectedId: androidx.compose.runtime.MutableState<String>,
    feedback: androidx.compose.runtime.MutableState<String>
) {
    // Receive runs first; if it throws, records, pending list and selection stay unchanged.
    val saved = portalBackup.receive(item)
    // Reloads the whole local store so the records list matches storage.
    val list = manager.local.list()
    records.value = list
    val remaining = arrayListOf<PortalOfflineBackupClientV2.Pending>()
    // Drops only the entry with this transferId; other pending transfers stay listed.
    remotePending.value.forEach { if (it.transferId != item.transferId) remaining.add(it) }
    remotePending.value = remaining
    // Selects the newly saved backup.
    selectedId.value = saved.id
    feedback.value = "Backup recebido e guardado localmente, sem restaurar listas. Usa Verificar e Restaurar quando quiseres."
}
