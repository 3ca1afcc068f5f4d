package pt.liga.iptv.ui.v2

import pt.liga.iptv.backup.PortalOfflineBackupClientV2

internal suspend fun loadRemotePending(
    portalBackup: PortalOfflineBackupClientV2,
    remotePending: androidx.compose.runtime.MutableState<List<PortalOfflineBackupClientV2.Pending>>,
    feedback: androidx.compose.runtime.MutableState<String>
) {
    // If this call throws, the pending list and feedback keep their previous values.
    val list = portalBackup.pending()
    remotePending.value = list
    // Empty and non-empty results both overwrite feedback, so earlier messages never linger.
    feedback.value = if (remotePending.value.isEmpty()) "Não existem backups pendentes para este ID." else remotePending.value.size.toString() + " backup(s) à espera de recepção."
}
