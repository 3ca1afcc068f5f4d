package pt.liga.iptv.persistence

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Seals strings for storage and opens them again. seal never returns its input; open also opens
 * what sealPlayback returned.
 */
interface SecretCodec {
    fun seal(plain: String): String

    fun open(sealed: String): String

    /** Seals a stored playback payload (one per catalogue row). */
    fun sealPlayback(plain: String): String = seal(plain)
}

private const val TRANSFORMATION = "AES/GCM/NoPadding"
private const val IV_BYTES = 12
private const val TAG_BITS = 128

/** AES-GCM with a fresh IV from the cipher: Base64 of IV followed by ciphertext and tag. */
internal fun sealWith(key: SecretKey, plain: String): String {
    val cipher = Cipher.getInstance(TRANSFORMATION)
    cipher.init(Cipher.ENCRYPT_MODE, key)
    return Base64.getEncoder().encodeToString(cipher.iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)))
}

internal fun openWith(key: SecretKey, sealed: String): String {
    val bytes = Base64.getDecoder().decode(sealed)
    val cipher = Cipher.getInstance(TRANSFORMATION)
    cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES))
    return String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES), Charsets.UTF_8)
}
