package pt.liga.iptv.ui.v2

import androidx.compose.runtime.MutableState
import pt.liga.iptv.backup.LocalEncryptedBackupStoreV2
import pt.liga.iptv.backup.NumericBackupTransferV2

internal class SendNumericBackupAction(
    private val transfer: NumericBackupTransferV2,
    private val item: LocalEncryptedBackupStoreV2.Stored,
    private val recipientIdState: MutableState<String>,
    private val feedbackState: MutableState<String>,
) {
    suspend operator fun invoke() {
        // Each progress status overwrites the feedback text while the transfer runs.
        val result = transfer.send(
            item.id,
            recipientIdState.value,
            { status -> feedbackState.value = status },
        )
        // Integer division rounds down: 1536 bytes shows as 1 KB, and anything under 1024 bytes
        // shows 0 KB.
        feedbackState.value =
            "Backup confirmado no destino: ${result.totalBytes / 1024} KB guardados."
    }
}
