package pt.liga.iptv.ui.v2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import pt.liga.iptv.update.LigaUpdateState

/**
 * Tells whether an already cached APK is being rechecked or a finished download is being verified.
 */
internal fun TvSettingsUpdateVerificationItem(
    updateState: State<LigaUpdateState>,
): @Composable LazyItemScope.() -> Unit = {
    Text(
        if (updateState.value.step == "cache") {
            "A confirmar novamente a APK já descarregada. Ainda não pode ser instalada."
        } else {
            "Transferência concluída (100%). A verificar a integridade, o pacote e a assinatura antes de instalar."
        },
        color = LigaDesign.muted,
        style = LigaDesign.caption,
        modifier = Modifier.testTag("settings-update-verification"),
    )
}
