package pt.liga.iptv.ui.v2

import androidx.compose.runtime.MutableState
import pt.liga.iptv.portal.NumericIdentityApiV2
import pt.liga.iptv.portal.PortalDeviceKeyStore

/**
 * Replaces the whole list with the server's answer. An empty result selects the no-requests
 * message instead of the check-sender prompt.
 */
private suspend fun loadPendingRequests(api: NumericIdentityApiV2, keys: PortalDeviceKeyStore, pending: MutableState<List<NumericIdentityApiV2.Pending>>, feedback: MutableState<String>, id: String) { pending.value = api.pending(keys, id); feedback.value = if (pending.value.isEmpty()) "Sem pedidos a aguardar aprovação." else "Confirma o ID de cada remetente antes de autorizar." }
