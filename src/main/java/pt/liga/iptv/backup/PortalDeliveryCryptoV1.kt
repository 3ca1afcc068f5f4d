/*
 * Opens a sealed delivery in two stages. An RSA-OAEP decryption with the private key recovers a
 * 32-byte AES key, and that key with a 12-byte nonce opens and authenticates the AES-GCM
 * ciphertext. All three inputs arrive as unpadded URL-safe Base64 and are strictly decoded and
 * size-checked first. After that, any failure is reported with one generic message, and the
 * recovered key is zeroed in a finally block.
 */
package pt.liga.iptv.backup

import java.security.GeneralSecurityException
import java.security.PrivateKey
import java.security.spec.MGF1ParameterSpec
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/**
 * Descodifica uma entrega RSA-OAEP + AES-GCM.
 *
 * Apenas a chave simétrica AES de 256 bits é desencapsulada em memória
 * temporária para autenticar e abrir o payload, sendo apagada no fim.
 */
object PortalDeliveryCryptoV1 {
    private const val MAX_CLEAR_BYTES = 140_000
    private const val MAX_CONTENT_BYTES = 200_000

    fun decrypt(
        privateKey: PrivateKey,
        wrappedKeyB64: String,
        nonceB64: String,
        ciphertextB64: String,
    ): ByteArray {
        val wrapped = decode(wrappedKeyB64, 512)
        val nonce = decode(nonceB64, 12)
        val ciphertext = decode(ciphertextB64, MAX_CONTENT_BYTES)
        // 256..512 bytes matches RSA moduli of 2048 to 4096 bits. The minimum of 17 is the 16-byte
        // GCM tag plus at least one byte of content.
        require(wrapped.size in 256..512 && nonce.size == 12 && ciphertext.size >= 17) {
            "Entrega inválida."
        }
        // Nullable so the finally block zeroes the key only once unwrapping has produced one.
        var deliveryKey: ByteArray? = null
        return try {
            deliveryKey = unwrapDeliveryKey(privateKey, wrapped)
            require(deliveryKey.size == 32) { "Chave de entrega inválida." }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(deliveryKey, "AES"), GCMParameterSpec(128, nonce))
            // doFinal checks the 128-bit tag before returning anything, so tampered data or a
            // wrong key throws here instead of yielding bytes.
            cipher.doFinal(ciphertext)
                .also { require(it.size in 1..MAX_CLEAR_BYTES) { "Conteúdo da entrega inválido." } }
        } catch (e: Exception) {
            // This also replaces the require messages above, so callers cannot tell a bad tag from
            // a bad plaintext size.
            throw IllegalArgumentException("Não foi possível autenticar ou descifrar esta entrega.")
        } finally {
            deliveryKey?.fill(0)
        }
    }

    /**
     * Tries the OAEP profiles in order: SHA-256 first, then the legacy SHA-1
     * profile. Only a 32-byte unwrapped key is accepted.
     */
    private fun unwrapDeliveryKey(privateKey: PrivateKey, wrapped: ByteArray): ByteArray {
        val profiles = listOf(
            OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT),
            OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT),
        )
        for (profile in profiles) {
            try {
                val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
                cipher.init(Cipher.DECRYPT_MODE, privateKey, profile)
                val value = cipher.doFinal(wrapped)
                // A successful unwrap of the wrong length is wiped, and the next profile is tried.
                if (value.size == 32) return value
                value.fill(0)
            } catch (e: GeneralSecurityException) {
            }
        }
        throw IllegalArgumentException("Entrega cifrada incompatível.")
    }

    private fun decode(value: String, max: Int): ByteArray {
        // A cheap length bound applied before decoding. max*2 characters exceeds the 4/3 Base64
        // expansion: for example, max 12 allows 24 characters, while 12 bytes encode to 16.
        require(value.isNotEmpty() && value.length <= max * 2 && value.matches(Regex("[A-Za-z0-9_-]+"))) {
            "Entrega inválida."
        }
        val bytes = try {
            Base64.getUrlDecoder().decode(value)
        } catch (e: IllegalArgumentException) {
            throw IllegalArgumentException("Entrega inválida.")
        }
        // Re-encoding without padding must reproduce the input exactly, which rejects '=' padding
        // and alternative encodings of the same bytes.
        require(bytes.size <= max && Base64.getUrlEncoder().withoutPadding().encodeToString(bytes) == value) {
            "Entrega inválida."
        }
        return bytes
    }
}
