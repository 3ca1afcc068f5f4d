/*
 * Holds one device's ID, encryption and signing keys, and proof.
 */
package pt.liga.iptv.portal

data class PortalRegistrationV1(
    val deviceId: String,
    val encryptionKey: String,
    val signingKey: String,
    val proof: String,
)
