package pt.liga.iptv.portal

/** An encrypted delivery envelope addressed to one Portal device. */
data class PortalOutgoingDeliveryV1(
    val deviceId: String,
    val keyId: String,
    val iv: String,
    val wrappedKey: String,
    val ciphertext: String,
)
