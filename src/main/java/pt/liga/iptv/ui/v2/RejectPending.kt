package pt.liga.iptv.ui.v2

import pt.liga.iptv.backup.PortalOfflineBackupClientV2

internal suspend fun rejectPending(
    portalBackup: PortalOfflineBackupClientV2,
    item: PortalOfflineBackupClientV2.Pending,
    remotePending: androidx.compose.runtime.MutableState<List<PortalOfflineBackupClientV2.Pending>>,
    feedback: androidx.compose.runtime.MutableState<String>
) {
    // If reject throws, the item stays listed as pending.
    portalBackup.reject(item)
    val remaining = arrayListOf<PortalOfflineBackupClientV2.Pending>()
    // Removes only the entry with this transferId; the others remain.
    remotePending.value.forEach { if (it.transferId != item.transferId) remaining.add(it) }
    remotePending.value = remaining
    feedback.value = "Backup rejeitado. Nenhum dado foi alterado."
}
