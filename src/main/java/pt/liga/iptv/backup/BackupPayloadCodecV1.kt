/*
 * Converts backup payloads to and from encrypted bytes. On the way in, a payload is validated,
 * serialized to UTF-8 JSON with Gson and sealed by BackupEnvelopeV1. On the way back, it is
 * opened, parsed and validated again. requireValid is the single rule set behind encrypt, decrypt
 * and validateForReplacement.
 */
package pt.liga.iptv.backup

import com.google.gson.Gson
import com.google.gson.JsonParser

/** Backup JSON payload codec and deterministic semantic validator. */
object BackupPayloadCodecV1 {
    const val SCHEMA_VERSION = 1
    private val json = Gson()

    fun encrypt(payload: BackupPayloadV1, recoveryCode: String): ByteArray {
        requireValid(payload)
        val plaintext = json.toJson(payload).toByteArray(Charsets.UTF_8)
        // Zeroes the JSON bytes whether encryption succeeds or throws.
        return try { BackupEnvelopeV1.encrypt(plaintext, recoveryCode) } finally { plaintext.fill(0) }
    }

    fun decrypt(envelope: ByteArray, recoveryCode: String): BackupPayloadV1 {
        val plaintext = BackupEnvelopeV1.decrypt(envelope, recoveryCode)
        return try {
            val payload = try {
                json.fromJson(String(plaintext, Charsets.UTF_8), BackupPayloadV1::class.java)
            } catch (_: RuntimeException) {
                throw IllegalArgumentException("Conteúdo do backup inválido.")
            }
            requireValid(payload)
            payload
        } finally { plaintext.fill(0) }
    }

    fun validateForReplacement(payload: BackupPayloadV1) = requireValid(payload)

    private fun requireValid(payload: BackupPayloadV1?) {
        // Any exception raised while checking, such as unparsable configurationJson, becomes false
        // and therefore "invalid". A null payload from Gson fails the first test.
        require(runCatching {
            payload != null &&
                payload.schemaVersion == SCHEMA_VERSION &&
                payload.createdAtMs > 0L &&
                payload.sources.size <= 250 &&
                payload.activity.size <= 100_000 &&
                payload.sources.all {
                    it.id.isNotBlank() && it.id.length <= 256 &&
                        it.name.isNotBlank() && it.name.length <= 4096 &&
                        it.protocol in setOf("STALKER", "XTREAM", "M3U") &&
                        it.configurationJson.isNotBlank() && it.configurationJson.length <= 65536 &&
                        it.ordinal >= 0L
                } &&
                payload.sources.all { source ->
                    val config = JsonParser.parseString(source.configurationJson)
                    // For example, a source with protocol M3U whose configuration is
                    // {"protocol":"XTREAM"} fails, as does a blank or missing endpoint.
                    config.isJsonObject &&
                        config.asJsonObject.get("protocol")?.let { it.isJsonPrimitive && it.asString == source.protocol } == true &&
                        config.asJsonObject.get("endpoint")?.let { it.isJsonPrimitive && it.asString.isNotBlank() } == true
                } &&
                payload.sources.map { it.id }.toSet().size == payload.sources.size &&
                payload.activity.all {
                    it.sourceId in payload.sources.map { source -> source.id }.toSet() &&
                        it.contentId.isNotBlank() && it.contentId.length <= 512 &&
                        it.positionMs >= 0L && it.lastPlayed >= 0L
                } &&
                payload.activity.map { it.sourceId to it.contentId }.toSet().size == payload.activity.size &&
                payload.preferences.lastSource.length <= 256 &&
                payload.preferences.defaultEpgUrl.length <= 65536 &&
                (payload.preferences.lastSource.isBlank() || payload.preferences.lastSource in payload.sources.map { it.id }.toSet())
        }.getOrDefault(false)) { "Conteúdo do backup inválido ou incompatível." }
    }
}
