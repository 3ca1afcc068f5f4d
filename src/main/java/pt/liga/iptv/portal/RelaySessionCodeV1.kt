/*
 * Builds and checks session codes shaped L2-, then 22 base64url characters, then 16 hex
 * characters. The middle part encodes 16 random bytes, and the tail is the first 16 characters of
 * a 32-character lowercase hex key id. create makes a code, validate accepts only that exact
 * shape, roomHash hashes a valid code, and requireMatchesKey compares the tail with a presented
 * key id.
 */
package pt.liga.iptv.portal

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

object RelaySessionCodeV1 {
    private val pattern = Regex("""^L2-([A-Za-z0-9_-]{22})-([a-f0-9]{16})$""")
    private val hex32 = Regex("""^[a-f0-9]{32}$""")
    private val random = SecureRandom()

    fun create(receiverKeyId: String): String {
        require(hex32.matches(receiverKeyId))
        val protected = ByteArray(16).also { random.nextBytes(it) }
        return try {
            "L2-${
                Base64.getUrlEncoder().withoutPadding().encodeToString(protected)
            }-${
                receiverKeyId.take(16)
            }"
        } finally {
            protected.fill(0)
        }
    }

    fun validate(raw: String): String {
        // The code is trimmed before matching, and validate returns that trimmed text, so roomHash
        // hashes the trimmed form.
        val code = raw.trim()
        val parts = pattern.matchEntire(code)
            ?: throw IllegalArgumentException("Código temporário inválido.")
        val decoded = try {
            Base64.getUrlDecoder().decode(parts.groupValues[1])
        } catch (_: IllegalArgumentException) {
            throw IllegalArgumentException("Código temporário inválido.")
        }
        try {
            require(decoded.size == 16) { "Código temporário inválido." }
            // Re-encoding rejects any 22-character text whose last character sets bits beyond the
            // 16 bytes, so each byte array has exactly one accepted spelling.
            require(Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) == parts.groupValues[1]) {
                "Código temporário inválido."
            }
        } finally {
            decoded.fill(0)
        }
        return code
    }

    fun roomHash(raw: String): String {
        val protected = validate(raw)
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("liga-relay-v1:$protected".toByteArray(Charsets.UTF_8))
        // Each byte is masked to 0..255 and written as two lowercase hex digits, giving 64
        // characters.
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    fun requireMatchesKey(code: String, keyId: String) {
        require(hex32.matches(keyId) && validate(code).takeLast(16) == keyId.take(16)) {
            "O destino apresentou uma chave diferente da anunciada."
        }
    }
}
