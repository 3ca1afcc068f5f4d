package pt.liga.iptv.ui.v2

import androidx.compose.runtime.MutableState
import pt.liga.iptv.portal.NumericIdentityApiV2
import pt.liga.iptv.portal.PortalDeviceKeyStore

/**
 * Pending requests are cleared only after open returns a code. If open throws, the previous code
 * and list stay unchanged.
 */
private suspend fun openReceiverCode(api: NumericIdentityApiV2, keys: PortalDeviceKeyStore, receiverCode: MutableState<NumericIdentityApiV2.PairCode?>, pending: MutableState<List<NumericIdentityApiV2.Pending>>, feedback: MutableState<String>, id: String) { receiverCode.value = api.open(keys, id); pending.value = emptyList(); feedback.value = "Código válido durante 5 minutos. Autoriza o pedido neste aparelho." }
