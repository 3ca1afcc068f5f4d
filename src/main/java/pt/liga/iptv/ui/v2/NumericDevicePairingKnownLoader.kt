package pt.liga.iptv.ui.v2

import pt.liga.iptv.portal.NumericIdentityApiV2
import pt.liga.iptv.portal.PortalDeviceKeyStore

internal suspend fun loadNumericPairingKnown(api: NumericIdentityApiV2, keys: PortalDeviceKeyStore, known: androidx.compose.runtime.MutableState<List<NumericIdentityApiV2.Trusted>>, feedback: androidx.compose.runtime.MutableState<String>, id: String) {
    val list = api.trusted(keys, id)
    known.value = list
    // This is written after known, so the message matches the stored list. An empty list gets its
    // own text instead of a zero count.
    feedback.value = if (known.value.isEmpty()) "Ainda n\u00e3o existem aparelhos associados." else "${known.value.size} dispositivo(s) associado(s)."
}
