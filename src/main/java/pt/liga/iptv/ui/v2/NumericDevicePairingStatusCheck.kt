package pt.liga.iptv.ui.v2

import pt.liga.iptv.portal.NumericIdentityApiV2
import pt.liga.iptv.portal.PortalDeviceKeyStore

internal suspend fun checkNumericPairingStatus(api: NumericIdentityApiV2, keys: PortalDeviceKeyStore, sessionId: String, feedback: androidx.compose.runtime.MutableState<String>, id: String) {
    val state = api.status(keys, id, sessionId)
    // Unrecognised states are shown raw rather than dropped. If status throws, feedback keeps its
    // previous text.
    feedback.value =
        when (state) {
            "claimed" -> "\u00c0 espera de autoriza\u00e7\u00e3o no aparelho de destino."
            "approved" -> "Associa\u00e7\u00e3o confirmada. N\u00e3o ser\u00e1 necess\u00e1rio repetir o PIN."
            "rejected" -> "Associa\u00e7\u00e3o rejeitada no destino."
            "expired" -> "O pedido expirou. Gera outro PIN."
            else -> "Estado do pedido: $state"
        }
}
