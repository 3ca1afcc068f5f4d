/*
 * Encrypts a list of sources for one destination device using hybrid encryption. It checks that
 * the target key matches its key id and has an RSA modulus of an accepted size, then serialises
 * the sources to UTF-8 JSON with each token blanked. The JSON is sealed under a fresh random
 * AES-256-GCM key, and that key is wrapped with RSA-OAEP. The result holds base64url strings
 * without padding. The SecureRandom and Gson instances are shared by every call.
 */
package pt.liga.iptv.portal

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import pt.liga.iptv.backup.PortalIncomingSourceV1
import pt.liga.iptv.backup.SourceTransferRecipientV1
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/** Encrypts the selected sources for one destination device. */
object PortalDeviceSendCryptoV1 {
    /**
     * Supplies both the data key and the nonce, so every delivery gets fresh values of each.
     */
    private val random = SecureRandom()
    private val gson = Gson()

    fun encrypt(
        sources: List<PortalIncomingSourceV1>,
        recipient: SourceTransferRecipientV1,
        target: PortalDestinationKeyV1
    ): PortalOutgoingDeliveryV1 {
        // Allows one to twenty sources, and the target key must belong to the same device as the
        // recipient.
        require(sources.size in 1..20 && recipient.deviceId == target.deviceId)
        val key = decode(target.encryptionKey)
        // The key id is the first 16 bytes of the SHA-256 of the decoded key, written as 32
        // lowercase hex characters. The mask turns a signed byte such as -1 into "ff".
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(key)
            .take(16)
            .joinToString("") { "%02x".format(it.toInt() and 255) }
        require(fingerprint == target.keyId) { "Chave de destino inválida." }
        val publicKey = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(key)) as RSAPublicKey
        // Only RSA moduli from 2048 to 4096 bits are accepted.
        require(publicKey.modulus.bitLength() in 2048..4096) { "Chave de destino inválida." }
        // If either delivery option is set, the payload uses schemaVersion 2 and adds a
        // deliveryOptions object. If neither is set, it uses version 1 with no options.
        val enhanced = recipient.hideLinkOnRecipient || recipient.requestAutomaticAcceptance
        val plain = gson.toJson(
            JsonObject().apply {
                addProperty("schemaVersion", if (enhanced) 2 else 1)
                addProperty("createdAt", Instant.now().toString())
                addProperty("mode", recipient.mode.name)
                if (enhanced) {
                    add("deliveryOptions", JsonObject().apply {
                        addProperty("hideLinkOnRecipient", recipient.hideLinkOnRecipient)
                        addProperty("requestAutomaticAcceptance", recipient.requestAutomaticAcceptance)
                    })
                }
                add("sources", JsonArray().also { array ->
                    sources.forEach { source ->
                        require(source.name.isNotBlank() && source.name.length <= 200)
                        array.add(
                            JsonObject().apply {
                                addProperty("name", source.name)
                                // Only the token is blanked; the rest is copied unchanged.
                                add("config", gson.toJsonTree(source.config.copy(token = "")).asJsonObject.apply { remove("hideCredentialsInUi") })
                            }
                        )
                    }
                })
            }
        ).toByteArray(Charsets.UTF_8)
        // Thirty-two bytes give AES-256, and twelve bytes is the GCM nonce length passed below.
        val dataKey = ByteArray(32)
        val nonce = ByteArray(12)
        try {
            // The size check sits inside the try, so the plaintext is still zeroed when it fails.
            require(plain.size in 2..140_000) { "Listas demasiado grandes para este envio." }
            random.nextBytes(dataKey)
            random.nextBytes(nonce)
            // doFinal appends the 128-bit GCM tag to the ciphertext.
            val encrypted = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(dataKey, "AES"), GCMParameterSpec(128, nonce))
            }.doFinal(plain)
            // OAEP uses SHA-1 for both the digest and MGF1, so the receiving side must unwrap with
            // the same parameters.
            val wrapped = Cipher.getInstance("RSA/ECB/OAEPPadding").apply {
                init(
                    Cipher.ENCRYPT_MODE,
                    publicKey,
                    OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)
                )
            }.doFinal(dataKey)
            return PortalOutgoingDeliveryV1(
                deviceId = target.deviceId,
                keyId = target.keyId,
                iv = encoded(nonce),
                wrappedKey = encoded(wrapped),
                ciphertext = encoded(encrypted)
            )
        } finally {
            // These buffers are cleared whether encryption succeeds or throws. The returned
            // strings were already built from them.
            plain.fill(0)
            dataKey.fill(0)
            nonce.fill(0)
        }
    }

    private fun encoded(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun decode(raw: String): ByteArray {
        // The key must be 120 to 6000 characters from the URL-safe alphabet, with no padding.
        require(raw.matches(Regex("^[A-Za-z0-9_-]{120,6000}$"))) { "Chave de destino inválida." }
        val decoded = Base64.getUrlDecoder().decode(raw)
        // Re-encoding has to reproduce the input exactly. This rejects strings whose unused
        // trailing bits are not zero, since they decode to the same bytes but encode differently.
        require(Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) == raw) {
            "Chave de destino inválida."
        }
        return decoded
    }
}
