package pt.liga.iptv.ui.v2

import androidx.compose.runtime.MutableState
import pt.liga.iptv.portal.NumericIdentityApiV2
import pt.liga.iptv.portal.PortalDeviceKeyStore

/**
 * The row is dropped once decide returns, and the message is fixed. If decide throws, neither list
 * nor message changes.
 */
private suspend fun rejectRequest(api: NumericIdentityApiV2, keys: PortalDeviceKeyStore, item: NumericIdentityApiV2.Pending, pending: MutableState<List<NumericIdentityApiV2.Pending>>, feedback: MutableState<String>, id: String) { api.decide(keys, id, item.sessionId, false); pending.value = pending.value.filterNot { it.sessionId == item.sessionId }; feedback.value = "Pedido rejeitado." }
