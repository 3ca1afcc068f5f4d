/*
 * Encrypts an ASCII recovery code to a recipient's RSA public key and returns the key id with the
 * URL-safe Base64 ciphertext. The recipient's key text first passes decode, which checks its form
 * and size. wrap then recomputes the key id from the decoded bytes and refuses a mismatch or any
 * modulus other than 2048 bits. Only after that does it run RSA-OAEP. The plaintext bytes are
 * zeroed whether encryption succeeds or throws.
 */
package pt.liga.iptv.backup

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.interfaces.RSAPublicKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

import pt.liga.iptv.portal.NumericIdentityApiV2

object BackupRecoveryTransportV2 {

    data class Wrapped(
        val keyId: String,
        val ciphertext: String
    )

    fun wrap(
        recoveryCode: String,
        recipient: NumericIdentityApiV2.Trusted
    ): Wrapped {
        /**
         * Key ids must be exactly 32 lowercase hex characters, the same form that the digest check
         * below produces from 16 bytes.
         */
        require(recipient.keyId.matches(Regex("^[a-f0-9]{32}$")))
        BackupEnvelopeV1.objectId(recoveryCode)

        val publicBytes = decode(
            value = recipient.encryptionKey,
            maxBytes = 4096
        )
        // The key id is the hex of the first 16 bytes of the SHA-256 of the DER key.
        val actualId = MessageDigest.getInstance("SHA-256")
            .digest(publicBytes)
            .take(16)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        require(actualId == recipient.keyId) {
            "A chave pública do destino foi alterada."
        }

        /**
         * Bytes that do not parse as an X.509 RSA key make generatePublic throw, so wrap ends with
         * an exception rather than a result.
         */
        val publicKey = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(publicBytes)) as RSAPublicKey
        require(publicKey.modulus.bitLength() == 2048) {
            "Chave de destino incompatível."
        }

        /**
         * With a 2048-bit key and SHA-256 OAEP, doFinal accepts at most 256 - 2*32 - 2 = 190
         * bytes, so a longer code throws.
         */
        val input = recoveryCode.toByteArray(Charsets.US_ASCII)
        return try {
            val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
            cipher.init(
                Cipher.ENCRYPT_MODE,
                publicKey,
                OAEPParameterSpec(
                    "SHA-256",
                    "MGF1",
                    MGF1ParameterSpec.SHA1,
                    PSource.PSpecified.DEFAULT
                )
            )
            // The 256-byte RSA output becomes 342 Base64 characters because padding is omitted.
            Wrapped(
                keyId = recipient.keyId,
                ciphertext = Base64.getUrlEncoder()
                    .withoutPadding()
                    .encodeToString(cipher.doFinal(input))
            )
        } finally {
            // Wipe the plaintext recovery code from memory.
            input.fill(0)
        }
    }

    /**
     * Checks the 120 to 6000 character window and the URL-safe alphabet without '=' before
     * decoding, then applies the byte cap; 4096 bytes encode to 5462 characters, inside the
     * window.
     */
    private fun decode(value: String, maxBytes: Int): ByteArray {
        require(
            value.length in 120..6000 &&
                value.matches(Regex("[A-Za-z0-9_-]+"))
        ) {
            "Chave de destino inválida."
        }
        val bytes = Base64.getUrlDecoder().decode(value)
        // Reject non-canonical encodings by re-encoding and comparing.
        require(
            bytes.size <= maxBytes &&
                Base64.getUrlEncoder().withoutPadding().encodeToString(bytes) == value
        ) {
            "Chave de destino inválida."
        }
        return bytes
    }
}
