package pt.liga.iptv.ui.v2

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import pt.liga.iptv.backup.LocalBackupManagerV2

internal class CopyRecoveryCodeAction(
    private val manager: LocalBackupManagerV2,
    private val id: String,
    private val clipboard: ClipboardManager,
    private val feedbackState: MutableState<String>,
) {
    suspend operator fun invoke() {
        // Throws when no key is stored for this ID. The clipboard and feedback are then left
        // unchanged.
        val code = manager.local.recoveryKeys.read(id)
            ?: error("Não existe chave local.")
        clipboard.setText(AnnotatedString(code))
        feedbackState.value = "Código de recuperação copiado. Guarda-o fora da LIGA."
    }
}
