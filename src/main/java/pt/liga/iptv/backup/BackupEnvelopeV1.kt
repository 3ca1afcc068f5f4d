/*
 * Encrypts and decrypts backups with AES-GCM under a key derived from a recovery code, and derives
 * a separate hex object ID from the same code. A recovery code is a fixed prefix plus 32 random
 * bytes in unpadded URL-safe Base64. decodeRecoveryCode checks that form, and derive turns the
 * secret into per-purpose values with HMAC-SHA256 over a label. The envelope is a 17-byte header
 * of magic, version and nonce, followed by the ciphertext and a 16-byte tag, and the header is
 * bound in as associated data.
 */
package pt.liga.iptv.backup

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Self-authenticating encrypted backup envelope with an independent object ID. */
object BackupEnvelopeV1 {
    const val MAX_PLAINTEXT_BYTES = 8 * 1024 * 1024
    private const val VERSION: Byte = 1
    private val MAGIC = byteArrayOf('L'.code.toByte(), 'G'.code.toByte(), 'B'.code.toByte(), 'K'.code.toByte())
    private const val CODE_PREFIX = "LIGA1-"
    private const val SECRET_BYTES = 32
    private const val NONCE_BYTES = 12
    /**
     * The header is 4 magic + 1 version + 12 nonce = 17 bytes, and the ciphertext starts at this
     * offset.
     */
    private const val HEADER_BYTES = 4 + 1 + NONCE_BYTES
    private const val TAG_BYTES = 16

    fun generateRecoveryCode(random: SecureRandom = SecureRandom()): String {
        val raw = ByteArray(SECRET_BYTES)
        random.nextBytes(raw)
        return try {
            CODE_PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(raw)
        } finally { raw.fill(0) }
    }

    fun objectId(recoveryCode: String): String {
        val secret = decodeRecoveryCode(recoveryCode)
        return try {
            // A different label from the AES key's gives unrelated 32 bytes, rendered as 64
            // lowercase hex characters.
            val id = derive(secret, "liga-backup-v1/object-id")
            try {
                id.joinToString("") { "%02x".format(it.toInt() and 0xff) }
            } finally { id.fill(0) }
        } finally { secret.fill(0) }
    }

    fun encrypt(plaintext: ByteArray, recoveryCode: String, random: SecureRandom = SecureRandom()): ByteArray {
        require(plaintext.isNotEmpty() && plaintext.size <= MAX_PLAINTEXT_BYTES) { "Tamanho de backup inválido." }
        val secret = decodeRecoveryCode(recoveryCode)
        val key = derive(secret, "liga-backup-v1/aes-gcm-key")
        val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes)
        // The concatenation builds a new array, so zeroing nonce in finally leaves the returned
        // header intact.
        val header = MAGIC + byteArrayOf(VERSION) + nonce
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BYTES * 8, nonce))
            // Authenticating the header means any change to magic, version or nonce fails the tag
            // check in decrypt.
            cipher.updateAAD(header)
            header + cipher.doFinal(plaintext)
        } finally {
            secret.fill(0)
            key.fill(0)
            nonce.fill(0)
        }
    }

    fun decrypt(envelope: ByteArray, recoveryCode: String): ByteArray {
        // Accepts 34 bytes (17 + 16 + at least 1 plaintext byte, matching encrypt's non-empty
        // rule) up to 17 + 8 MiB + 16.
        require(envelope.size in (HEADER_BYTES + TAG_BYTES + 1)..(HEADER_BYTES + MAX_PLAINTEXT_BYTES + TAG_BYTES)) {
            "Ficheiro de backup inválido."
        }
        require(envelope.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) { "Formato de backup desconhecido." }
        require(envelope[MAGIC.size] == VERSION) { "Versão de backup incompatível." }
        val secret = decodeRecoveryCode(recoveryCode)
        val key = derive(secret, "liga-backup-v1/aes-gcm-key")
        val nonce = envelope.copyOfRange(MAGIC.size + 1, HEADER_BYTES)
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BYTES * 8, nonce))
            cipher.updateAAD(envelope, 0, HEADER_BYTES)
            try {
                cipher.doFinal(envelope, HEADER_BYTES, envelope.size - HEADER_BYTES)
            } catch (_: AEADBadTagException) {
                // A wrong recovery code and altered bytes fail the tag in the same way, so one
                // message covers both.
                throw IllegalArgumentException("Código de recuperação incorrecto ou backup adulterado.")
            }
        } finally {
            secret.fill(0)
            key.fill(0)
            nonce.fill(0)
        }
    }

    private fun decodeRecoveryCode(code: String): ByteArray {
        require(code.startsWith(CODE_PREFIX)) { "Código de recuperação inválido." }
        val raw = code.removePrefix(CODE_PREFIX)
        // Unpadded Base64 of 32 bytes needs ceil(32 * 4 / 3) = 43 characters, all from the
        // URL-safe alphabet.
        require(raw.length == 43 && raw.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '-' }) {
            "Código de recuperação inválido."
        }
        val bytes = try { Base64.getUrlDecoder().decode(raw) } catch (_: IllegalArgumentException) {
            throw IllegalArgumentException("Código de recuperação inválido.")
        }
        // Re-encoding and comparing accepts only the one canonical spelling of these 32 bytes. On
        // failure, the decoded bytes are zeroed before the exception is thrown.
        require(bytes.size == SECRET_BYTES && Base64.getUrlEncoder().withoutPadding().encodeToString(bytes) == raw) {
            bytes.fill(0)
            "Código de recuperação inválido."
        }
        return bytes
    }

    private fun derive(secret: ByteArray, domain: String): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(secret, "HmacSHA256"))
            doFinal(domain.toByteArray(Charsets.US_ASCII))
        }
}
