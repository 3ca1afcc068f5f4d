package pt.liga.iptv.ui.v2

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pt.liga.iptv.portal.NumericIdentityApiV2
import pt.liga.iptv.portal.PortalDeviceKeyStore

// Confirma que o servidor V2 devolve o ID guardado para este equipamento.
// Se o ID devolvido for diferente, lança IllegalStateException.
private suspend fun verifyIdentity(
    api: NumericIdentityApiV2,
    keys: PortalDeviceKeyStore,
    feedback: MutableState<String>,
    id: String,
) {
        val assigned = withContext(Dispatchers.IO) { api.register(keys) }
        // error() throws IllegalStateException and nothing here catches it, so the caller handles
        // this and register failures, with feedback unchanged.
        if (assigned.deviceId != id) error("ID inesperado.")
        feedback.value = "Identidade verificada."
}
