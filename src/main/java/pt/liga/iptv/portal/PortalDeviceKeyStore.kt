/*
 * Manages this device's two Android Keystore key pairs: an RSA pair for receiving encrypted data
 * and a P-256 EC pair for signing. Each pair is created on first use under a fixed alias.
 * Registration and request headers are signed through signRaw, while decryptDelivery and
 * unwrapBackupRecoveryCode use the RSA private key. Each entry point triggers key creation before
 * reading a private key, so no separate setup call is needed.
 */
package pt.liga.iptv.portal

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.nio.charset.StandardCharsets
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.Signature
import java.security.UnrecoverableKeyException
import java.security.spec.ECGenParameterSpec
import java.security.spec.MGF1ParameterSpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import pt.liga.iptv.backup.BackupEnvelopeV1
import pt.liga.iptv.backup.EcdsaSignatureV1
import pt.liga.iptv.backup.PortalDeliveryCryptoV1

class PortalDeviceKeyStore(
    private val deviceId: String,
) : PortalDeviceProof {

    /**
     * The Android Keystore must be loaded with null before it can be queried.
     */
    private val store by lazy { KeyStore.getInstance("AndroidKeyStore").apply { load(null) } }

    /**
     * The proof signs a fixed label, the device id and both base64url public keys, joined by
     * newlines, which binds both keys to this id. Synchronized so that two first calls on one
     * instance do not race to generate keys.
     */
    @Synchronized
    override fun prepareRegistration(): PortalRegistrationV1 {
        val encryption = encryptionPublic().base64RawUrl()
        val signing = signingPublic().base64RawUrl()
        val proofInput = listOf("LIGA-PORTAL-REGISTRATION-V1", deviceId, encryption, signing)
            .joinToString("\n").toByteArray(StandardCharsets.UTF_8)
        return PortalRegistrationV1(
            deviceId = deviceId,
            encryptionKey = encryption,
            signingKey = signing,
            proof = signRaw(proofInput).base64RawUrl(),
        )
    }

    /**
     * Takes the SHA-256 of the encoded RSA public key and keeps its first 16 bytes as lowercase
     * hex, giving 32 characters. The mask with 0xff stops a negative byte from printing as
     * ffffff80.
     */
    override fun encryptionKeyId(): String =
        MessageDigest.getInstance("SHA-256")
            .digest(encryptionPublic())
            .take(16)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    override fun signedHeaders(
        method: String,
        path: String,
        challenge: String,
        rawBody: String,
    ): Map<String, String> {
        require(method in setOf("POST", "GET"))
        // The path must start with one of three API prefixes and carry no query string.
        require((path.startsWith("/api/v1/") || path.startsWith("/api/v2/") || path.startsWith("/v2/")) && '?' !in path)
        require(challenge.matches(Regex("^[A-Za-z0-9_-]{32}$")))
        // The body is signed as the hex SHA-256 of its UTF-8 bytes, so even an empty body gives a
        // fixed 64-character hash.
        val bodyHash = MessageDigest.getInstance("SHA-256")
            .digest(rawBody.toByteArray(StandardCharsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        // The signed message is method, path, challenge and body hash on four lines, for example
        // POST, /api/v1/x, the challenge and the hash.
        val message = listOf(method, path, challenge, bodyHash)
            .joinToString("\n").toByteArray(StandardCharsets.UTF_8)
        return mapOf(
            "X-Liga-Device" to deviceId,
            "X-Liga-Challenge" to challenge,
            "X-Liga-Signature" to signRaw(message).base64RawUrl(),
        )
    }

    fun decryptDelivery(wrappedKey: String, iv: String, ciphertext: String): ByteArray {
        // Called only to create the RSA pair if it is absent, so that getKey below finds the
        // alias.
        encryptionPublic()
        val key = store.getKey(ENCRYPTION_ALIAS, null) as? PrivateKey
            ?: error("Chave privada de recepção indisponível.")
        return PortalDeliveryCryptoV1.decrypt(key, wrappedKey, iv, ciphertext)
    }

    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class, UnrecoverableKeyException::class)
    fun unwrapBackupRecoveryCode(wrappedBase64: String, keyId: String): String {
        // The wrapped code must target this device's current RSA key, which is checked by
        // comparing fingerprints.
        require(keyId == encryptionKeyId()) { "Chave de destino incompatível." }
        // A 256-byte RSA-2048 block encodes to 342 unpadded base64url characters, because 256 × 4
        // / 3 rounds up to 342.
        require(wrappedBase64.matches(Regex("[A-Za-z0-9_-]{342}"))) { "Código de recuperação cifrado inválido." }
        val wrapped = Base64.getUrlDecoder().decode(wrappedBase64)
        // Re-encoding rejects any text whose final character carries nonzero spare bits but
        // decodes to the same bytes.
        require(
            wrapped.size == 256 &&
                Base64.getUrlEncoder().withoutPadding().encodeToString(wrapped) == wrappedBase64
        )
        val key = store.getKey(ENCRYPTION_ALIAS, null) as? PrivateKey
            ?: error("Chave privada do dispositivo indisponível.")
        var plaintext: ByteArray? = null
        try {
            // Tenta MGF1 com SHA-1 e depois com SHA-256.
            for (digest in listOf(MGF1ParameterSpec.SHA1, MGF1ParameterSpec.SHA256)) {
                // OAEP always uses SHA-256 here, and only the MGF1 digest varies between attempts.
                // A failed attempt leaves plaintext null, and if both attempts fail the method
                // throws below.
                try {
                    val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
                    cipher.init(
                        Cipher.DECRYPT_MODE,
                        key,
                        OAEPParameterSpec(
                            "SHA-256",
                            "MGF1",
                            digest,
                            PSource.PSpecified.DEFAULT,
                        ),
                    )
                    plaintext = cipher.doFinal(wrapped)
                    break
                } catch (_: Exception) {
                }
            }
            val code = plaintext?.toString(StandardCharsets.US_ASCII)
                ?: throw IllegalArgumentException("Não foi possível abrir o backup para este aparelho.")
            // Called only for its checks on the code. Its result is discarded, and anything it
            // throws escapes before the return.
            BackupEnvelopeV1.objectId(code)
            return code
        } finally {
            // Both byte buffers are zeroed on every exit; the returned String is a separate copy.
            plaintext?.fill(0)
            wrapped.fill(0)
        }
    }

    /**
     * Allows SHA-256 and SHA-1 digests, matching the MGF1 attempts above. Returns the public key
     * encoding taken from the alias certificate.
     */
    private fun encryptionPublic(): ByteArray {
        if (!store.containsAlias(ENCRYPTION_ALIAS)) {
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
            generator.initialize(
                KeyGenParameterSpec.Builder(
                    ENCRYPTION_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setKeySize(2048)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setUserAuthenticationRequired(false)
                    .build()
            )
            generator.generateKeyPair()
        }
        return (store.getCertificate(ENCRYPTION_ALIAS) ?: error("Chave pública de recepção indisponível."))
            .publicKey.encoded
    }

    private fun signingPublic(): ByteArray {
        if (!store.containsAlias(SIGNING_ALIAS)) {
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            generator.initialize(
                KeyGenParameterSpec.Builder(SIGNING_ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(false)
                    .build()
            )
            generator.generateKeyPair()
        }
        return (store.getCertificate(SIGNING_ALIAS) ?: error("Chave pública de autenticação indisponível."))
            .publicKey.encoded
    }

    /**
     * Signature returns DER, which is converted to fixed-width P1363 form.
     */
    private fun signRaw(content: ByteArray): ByteArray {
        signingPublic()
        val key = store.getKey(SIGNING_ALIAS, null) as? PrivateKey
            ?: error("Chave privada de autenticação indisponível.")
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(key)
        signature.update(content)
        return EcdsaSignatureV1.derToP1363(signature.sign())
    }

    /**
     * URL-safe, no padding and no line breaks.
     */
    private fun ByteArray.base64RawUrl(): String = android.util.Base64.encodeToString(
        this,
        android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP
    )

    companion object {
        private const val ENCRYPTION_ALIAS = "liga-portal-rsa-oaep-v1"
        private const val SIGNING_ALIAS = "liga-portal-ecdsa-p256-v1"
    }
}
