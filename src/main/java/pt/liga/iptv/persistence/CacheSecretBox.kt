package pt.liga.iptv.persistence

import java.io.File
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Seals with a software AES-GCM key, so the many catalogue rows cost no Keystore call each. The key
 * is kept in [keyFile], sealed by [inner]; it is made on first use and read back after a restart.
 */
class CacheSecretBox(private val inner: SecretCodec, private val keyFile: File) : SecretCodec {
    private val key: SecretKey by lazy {
        val raw = if (keyFile.exists()) {
            Base64.getDecoder().decode(inner.open(keyFile.readText()))
        } else {
            ByteArray(32).also { bytes ->
                SecureRandom().nextBytes(bytes)
                keyFile.parentFile?.mkdirs()
                keyFile.writeText(inner.seal(Base64.getEncoder().encodeToString(bytes)))
            }
        }
        SecretKeySpec(raw, "AES")
    }

    override fun seal(plain: String): String = sealWith(key, plain)

    override fun open(sealed: String): String = openWith(key, sealed)
}
