/*
 * Holds a device id together with its encryption key and key id.
 */
package pt.liga.iptv.portal

data class PortalDestinationKeyV1(
    val deviceId: String,
    val encryptionKey: String,
    val keyId: String,
)
