package pt.liga.iptv.ui.v2

import androidx.compose.runtime.MutableState
import pt.liga.iptv.backup.LocalBackupManagerV2

internal class VerifyLocalBackupAction(
    private val manager: LocalBackupManagerV2,
    private val id: String,
    private val codeDraftState: MutableState<String>,
    private val previewTextState: MutableState<String?>,
    private val previewedRestoreIdState: MutableState<String?>,
    private val feedbackState: MutableState<String>,
) {
    suspend operator fun invoke() {
        // A key already stored on this device takes priority over the typed draft.
        val savedCode = manager.local.recoveryKeys.read(id)
        val code = savedCode ?: codeDraftState.value
        // Preview runs before the save below. If it throws, the code is not stored and no preview
        // state changes.
        val payload = manager.preview(id, code)
        // Keep the entered code on this device once it has been verified.
        if (savedCode == null) {
            manager.local.recoveryKeys.save(id, code)
        }
        previewTextState.value =
            "Cópia verificada: ${payload.sources.size} lista(s), " +
                "${payload.activity.size} favoritos/histórico, e preferências. Nada foi restaurado."
        // Set only after a successful preview.
        previewedRestoreIdState.value = id
        feedbackState.value = "Integridade confirmada. Chave preservada neste dispositivo."
    }
}
