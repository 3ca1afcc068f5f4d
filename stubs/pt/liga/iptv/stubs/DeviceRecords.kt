// Stand-in records of the maker's identity and portal servers: a device's registration (its id,
// RSA encryption key and P-256 signing key, each as unpadded base64url X.509), checked for real:
// the registration proof and every request signature are ECDSA over SHA-256 (r||s, 64 bytes), and
// each challenge is single-use and expires. Settings come from stubs/liga-servers.json.
package pt.liga.iptv.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

class DeviceRecord(val deviceId: String, val encryptionKey: String, val signingKey: String) {
    val keyId: String = MessageDigest.getInstance("SHA-256").digest(decode(encryptionKey)).take(16)
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    fun verifies(message: String, signature: String): Boolean = runCatching {
        Signature.getInstance("SHA256withECDSAinP1363Format").run {
            initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(decode(signingKey))))
            update(message.toByteArray(Charsets.UTF_8))
            verify(decode(signature))
        }
    }.getOrDefault(false)

    fun sameKeys(other: DeviceRecord) =
        deviceId == other.deviceId && encryptionKey == other.encryptionKey && signingKey == other.signingKey

    companion object {
        /** A registration body ({deviceId, encryptionKey, signingKey, proof}) whose proof verifies. */
        fun fromRegistration(body: JsonObject): DeviceRecord {
            val record = try {
                DeviceRecord(body["deviceId"].asString, body["encryptionKey"].asString, body["signingKey"].asString)
            } catch (_: RuntimeException) {
                throw StandInWebServer.Failure(400, "INVALID_REQUEST")
            }
            val proof = listOf("LIGA-PORTAL-REGISTRATION-V1", record.deviceId, record.encryptionKey, record.signingKey).joinToString("\n")
            if (!record.verifies(proof, body["proof"]?.asString.orEmpty())) throw StandInWebServer.Failure(400, "INVALID_REQUEST")
            return record
        }

        fun decode(value: String): ByteArray = Base64.getUrlDecoder().decode(value)
    }
}

/** Single-use challenges, each bound to the id it was issued for. */
class Challenges(private val validityMs: Long) {
    private val random = SecureRandom()
    private val issued = mutableMapOf<String, Pair<String, Long>>()

    @Synchronized
    fun issue(deviceId: String): String {
        val value = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))
        issued[value] = deviceId to System.currentTimeMillis() + validityMs
        return value
    }

    /** Takes the challenge (once) and checks the signature of method, path, challenge and body hash. */
    @Synchronized
    fun verify(call: StandInWebServer.Call, boundTo: String, device: DeviceRecord) {
        val challenge = call.header("X-Liga-Challenge").orEmpty()
        val entry = issued.remove(challenge)
        val bodyHash = MessageDigest.getInstance("SHA-256").digest(call.body).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        val message = listOf(call.method, call.path, challenge, bodyHash).joinToString("\n")
        if (entry == null || entry.first != boundTo || entry.second < System.currentTimeMillis() ||
            !device.verifies(message, call.header("X-Liga-Signature").orEmpty())
        ) throw StandInWebServer.Failure(401, "UNAUTHENTICATED")
    }
}

object StandInSettings {
    val values: JsonObject by lazy { JsonParser.parseString(File("stubs/liga-servers.json").readText()).asJsonObject }
    fun seconds(name: String): Long = values[name].asLong
}

internal fun StandInWebServer.Call.json(): JsonObject =
    runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: throw StandInWebServer.Failure(400, "INVALID_REQUEST")

internal fun JsonObject.text(name: String): String =
    this[name]?.takeIf { it.isJsonPrimitive }?.asString ?: throw StandInWebServer.Failure(400, "INVALID_REQUEST")

internal fun ok(vararg fields: Pair<String, Any?>) = StandInWebServer.json(200, jsonOf(*fields))

internal fun jsonOf(vararg fields: Pair<String, Any?>): JsonObject = JsonObject().apply {
    fields.forEach { (name, value) ->
        when (value) {
            is String -> addProperty(name, value)
            is Number -> addProperty(name, value)
            is Boolean -> addProperty(name, value)
            is com.google.gson.JsonElement -> add(name, value)
            null -> Unit
            else -> error("unsupported $value")
        }
    }
}
