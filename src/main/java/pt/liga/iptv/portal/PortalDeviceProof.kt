/*
 * Declares the registration, key fingerprint and request-signing operations a portal device
 * supplies.
 */
package pt.liga.iptv.portal

interface PortalDeviceProof {
    fun prepareRegistration(): PortalRegistrationV1
    fun encryptionKeyId(): String
    fun signedHeaders(
        method: String,
        path: String,
        challenge: String,
        rawBody: String,
    ): Map<String, String>
}
