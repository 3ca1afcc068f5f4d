package pt.liga.iptv.ui.v2

import androidx.compose.runtime.MutableState
import pt.liga.iptv.portal.NumericIdentityApiV2
import pt.liga.iptv.portal.PortalDeviceKeyStore

/**
 * The PIN is cleared only after claim returns, so a thrown error leaves it in place for another
 * attempt.
 */
private suspend fun claimPairing(api: NumericIdentityApiV2, keys: PortalDeviceKeyStore, target: MutableState<String>, pin: MutableState<String>, claim: MutableState<String>, feedback: MutableState<String>, id: String) { claim.value = api.claim(keys, id, target.value, pin.value); pin.value = ""; feedback.value = "Pedido enviado. Aprova-o no aparelho de destino." }
