package pt.liga.iptv.ui.v2

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pt.liga.iptv.portal.NumericDeviceIdStoreV2
import pt.liga.iptv.portal.NumericIdentityApiV2
import pt.liga.iptv.portal.PortalDeviceKeyStore

// Faz a chamada ao servidor V2 para atribuir um ID numérico a este equipamento e guarda-o
// localmente. Se a atribuição falhar, não é criado nenhum ID: apenas avisa o utilizador.
private suspend fun runPairing(
    api: NumericIdentityApiV2,
    keys: PortalDeviceKeyStore,
    idStore: NumericDeviceIdStoreV2,
    ownId: MutableState<String>,
    feedback: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val assigned = withContext(Dispatchers.IO) { api.register(keys) }
        // Saved only after register succeeds; ownId shows the value the store returns.
        val savedId = withContext(Dispatchers.IO) { idStore.storeServerAssignment(assigned.deviceId) }
        ownId.value = savedId
        feedback.value = "ID atribuído e guardado neste equipamento."
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation isn't reported as a failed assignment; it is the type
        // kotlinx.coroutines uses.
        throw e
        } catch (e: Exception) {
        // Não cria nenhum ID em caso de falha: apenas avisa.
        feedback.value = "Não foi possível atribuir o ID. Nenhum ID fictício foi criado."
    } finally {
        // Runs on success, failure and cancellation, so busy is always cleared.
        busy.value = false
    }
}
