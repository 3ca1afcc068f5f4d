// Stand-in for the device's Android Keystore, which Robolectric does not have: a java.security
// Provider named "AndroidKeyStore" with its KeyStore, an AES KeyGenerator and RSA/EC
// KeyPairGenerators that read the alias from the KeyGenParameterSpec the app passes. Keys live in
// this JVM's memory, so like a device's they outlast an app restart. Tests call install() first.
package pt.liga.iptv.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "Stand-in for the Android Keystore") {
    init {
        service("KeyStore", NAME) { Store() }
        service("KeyGenerator", "AES") { AesGenerator() }
        service("KeyPairGenerator", "RSA") { PairGenerator("RSA") }
        service("KeyPairGenerator", "EC") { PairGenerator("EC") }
    }

    private fun service(type: String, algorithm: String, create: () -> Any) =
        putService(object : Service(this, type, algorithm, "$NAME.$type.$algorithm", null, null) {
            override fun newInstance(constructorParameter: Any?): Any = create()
        })

    /** The app's KeyStore.getInstance("AndroidKeyStore"): the entries generated so far. */
    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val entry = entries[alias]) {
            is KeyPair -> entry.private
            else -> entry as Key?
        }
        override fun engineGetCertificate(alias: String): Certificate? =
            (entries[alias] as? KeyPair)?.let { PublicKeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineSize() = entries.size
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are made by the generators")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are made by the generators")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("Keys are made by the generators")
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("The Android Keystore is not stored to a stream")
    }

    private class AesGenerator : KeyGeneratorSpi() {
        private var alias = ""
        private var bits = 256
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.read("getKeystoreAlias") as String
            bits = (params.read("getKeySize") as Int).takeIf { it > 0 } ?: 256
        }
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is required")
        override fun engineGenerateKey(): SecretKey {
            val key = SecretKeySpec(ByteArray(bits / 8).also(SecureRandom()::nextBytes), "AES")
            entries[alias] = key
            return key
        }
    }

    private class PairGenerator(private val algorithm: String) : KeyPairGeneratorSpi() {
        private var alias = ""
        private lateinit var generator: KeyPairGenerator
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.read("getKeystoreAlias") as String
            generator = KeyPairGenerator.getInstance(algorithm)
            val curve = params.read("getAlgorithmParameterSpec") as AlgorithmParameterSpec?
            val bits = params.read("getKeySize") as Int
            if (curve != null) generator.initialize(curve) else if (bits > 0) generator.initialize(bits)
        }
        override fun initialize(keysize: Int, random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is required")
        override fun generateKeyPair(): KeyPair = generator.generateKeyPair().also { entries[alias] = it }
    }

    /** What getCertificate gives the app: the public key of the pair. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey?) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey?, sigProvider: String?) = throw UnsupportedOperationException()
        override fun toString() = "Stand-in certificate for ${key.algorithm}"
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        // SecretKey or KeyPair by alias, for the life of the JVM.
        private val entries = ConcurrentHashMap<String, Any>()

        /** Registers the provider once per JVM. */
        fun install() {
            if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreStandIn())
        }

        // KeyGenParameterSpec comes from Robolectric's class loader: read it by its getters.
        private fun AlgorithmParameterSpec.read(getter: String): Any? = javaClass.getMethod(getter).invoke(this)
    }
}
