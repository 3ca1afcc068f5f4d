package pt.liga.iptv.ui.v2

import androidx.compose.runtime.MutableState
import pt.liga.iptv.backup.LocalEncryptedBackupStoreV2
import pt.liga.iptv.backup.PortalOfflineBackupClientV2

internal class SendPortalBackupAction(
    private val portalBackup: PortalOfflineBackupClientV2,
    private val item: LocalEncryptedBackupStoreV2.Stored,
    private val recipientIdState: MutableState<String>,
    private val feedbackState: MutableState<String>,
) {
    suspend operator fun invoke() {
        // Reads the recipient at call time, so edits made after the action was built still apply.
        val sent = portalBackup.send(item.id, recipientIdState.value)
        // Shows only the first 8 characters of the transfer ID.
        feedbackState.value = "Backup colocado na caixa do destinatário. " +
            "ID de envio: ${sent.transferId.take(8)}. " +
            "Ainda não foi recebido nem restaurado."
    }
}
