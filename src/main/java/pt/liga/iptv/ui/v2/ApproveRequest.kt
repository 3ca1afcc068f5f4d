package pt.liga.iptv.ui.v2

import androidx.compose.runtime.MutableState
import pt.liga.iptv.portal.NumericIdentityApiV2
import pt.liga.iptv.portal.PortalDeviceKeyStore

/**
 * Every entry with this sessionId is removed even when decide returns false. Only the message
 * reports whether the association was confirmed.
 */
private suspend fun approveRequest(api: NumericIdentityApiV2, keys: PortalDeviceKeyStore, item: NumericIdentityApiV2.Pending, pending: MutableState<List<NumericIdentityApiV2.Pending>>, feedback: MutableState<String>, id: String) { val ok = api.decide(keys, id, item.sessionId, true); pending.value = pending.value.filterNot { it.sessionId == item.sessionId }; feedback.value = if (ok) "Dispositivo associado com sucesso." else "A associação não foi confirmada." }
