// Stand-in for the Android Keystore (a device part Robolectric lacks): a JCA provider named
// AndroidKeyStore with its KeyStore and the RSA, EC and AES generators that take a
// KeyGenParameterSpec, keeping each generated key under its alias. Keys live in memory, one set per
// device: [device] names the device whose keys the current thread (or coroutine, through
// device.asContextElement) uses, so one test can run two devices with their own keys.
package pt.liga.iptv.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class StandInAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "Stand-in Android Keystore") {
    private class Entry(val key: Key, val certificate: Certificate?, val created: Date = Date())

    /** Only the public key: the Keystore's self-signed certificate is read for nothing else. */
    private class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString() = "KeyCertificate(${key.algorithm})"
        override fun getPublicKey(): PublicKey = key
    }

    private class Store : KeyStoreSpi() {
        private var owner = ""
        private val entries get() = keys(owner)
        override fun engineLoad(stream: InputStream?, password: CharArray?) { owner = device.get() }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.certificate?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = Entry(key, chain?.firstOrNull())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = alias in entries
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { it.value.certificate == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    /** The spec is read by name: it is an android.security.keystore.KeyGenParameterSpec. */
    private class Spec(private val spec: AlgorithmParameterSpec) {
        private fun read(name: String): Any? = spec.javaClass.getMethod(name).invoke(spec)
        val alias = read("getKeystoreAlias") as String
        val size = read("getKeySize") as Int
        val parameters = read("getAlgorithmParameterSpec") as AlgorithmParameterSpec?
    }

    private class PairGenerator(private val algorithm: String) : KeyPairGeneratorSpi() {
        private var spec: Spec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = Spec(params) }
        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "KeyGenParameterSpec required" }
            val pair = KeyPairGenerator.getInstance(algorithm).apply {
                if (algorithm == "EC") initialize(spec.parameters ?: ECGenParameterSpec("secp256r1"))
                else initialize(if (spec.size > 0) spec.size else 2048)
            }.generateKeyPair()
            keys(device.get())[spec.alias] = Entry(pair.private, KeyCertificate(pair.public))
            return pair
        }
    }

    private class SecretGenerator : KeyGeneratorSpi() {
        private var spec: Spec? = null
        private var random = SecureRandom()
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = Spec(params); random?.let { this.random = it } }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "KeyGenParameterSpec required" }
            val key = SecretKeySpec(ByteArray((if (spec.size > 0) spec.size else 256) / 8).also(random::nextBytes), "AES")
            keys(device.get())[spec.alias] = Entry(key, null)
            return key
        }
    }

    init {
        service("KeyStore", "AndroidKeyStore") { Store() }
        service("KeyPairGenerator", "RSA") { PairGenerator("RSA") }
        service("KeyPairGenerator", "EC") { PairGenerator("EC") }
        service("KeyGenerator", "AES") { SecretGenerator() }
    }

    private fun service(type: String, algorithm: String, create: () -> Any) =
        putService(object : Service(this, type, algorithm, StandInAndroidKeyStore::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = create()
        })

    companion object {
        /** The device whose keys this thread uses. */
        val device: ThreadLocal<String> = ThreadLocal.withInitial { "device" }
        private val devices = mutableMapOf<String, MutableMap<String, Entry>>()

        private fun keys(owner: String): MutableMap<String, Entry> =
            synchronized(devices) { devices.getOrPut(owner) { Collections.synchronizedMap(mutableMapOf()) } }

        /** Puts this provider in place of any earlier one, keeping the keys made so far. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(StandInAndroidKeyStore())
        }
    }
}
