/*
 * Turns decrypted delivery bytes into a PortalIncomingPayloadV1 by parsing them as a JSON object
 * and checking it field by field against a fixed contract. schemaVersion selects the exact root
 * key set, and only version 2 reads the two deliveryOptions booleans. createdAt must fall in a
 * window around nowMs, and each of 1 to 20 sources is rebuilt as a SourceConfig whose token is
 * always blank. The private helpers throw on any wrong type or oversized value, and decode turns
 * every such RuntimeException into one IllegalArgumentException.
 */
package pt.liga.iptv.backup

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive

import java.time.Instant

import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.SourceConfig

/**
 * Descodifica apenas entregas v1/v2 que cumpram o contrato autenticado.
 *
 * Qualquer campo extra, configuração incompleta ou token de sessão falha
 * fechado. A v2 adiciona duas preferências estritamente tipadas em
 * `deliveryOptions`.
 */
object PortalIncomingPayloadCodecV1 {
    private const val MAX_CLEAR_BYTES = 140_000
    /**
     * Ten minutes (600,000 ms) that createdAt may lie ahead of nowMs; MAX_AGE_MS is seven days
     * (604,800,000 ms) back.
     */
    private const val MAX_FUTURE_MS = 10 * 60_000L
    private const val MAX_AGE_MS = 7 * 24 * 60 * 60_000L
    /**
     * Keys a config object may contain; none is required by this set, and only protocol and
     * endpoint are enforced below.
     */
    private val CONFIG_KEYS = setOf(
        "protocol", "endpoint", "epgUrl", "username", "password", "mac",
        "headers", "token", "epgFallback", "magProfile", "playlistFallback",
    )

    fun decode(plaintext: ByteArray, nowMs: Long = System.currentTimeMillis()): PortalIncomingPayloadV1 {
        // Two bytes is the smallest possible JSON object, {}.
        require(plaintext.size in 2..MAX_CLEAR_BYTES && nowMs > 0L) {
            "Conteúdo de transferência inválido."
        }
        return try {
            val root = JsonParser.parseString(String(plaintext, Charsets.UTF_8)) as? JsonObject
                ?: throw IllegalArgumentException()
            // Must be a JSON number equal to 1 or 2; a string such as "1" is refused.
            val version = root.get("schemaVersion")
                ?.takeIf { element -> element.isJsonPrimitive && element.asJsonPrimitive.isNumber }
                ?.asInt
                ?.takeIf { value -> value in 1..2 }
                ?: throw IllegalArgumentException()
            val v2 = version == 2
            val rootKeys = if (v2) {
                setOf("schemaVersion", "createdAt", "sources", "mode", "deliveryOptions")
            } else {
                setOf("schemaVersion", "createdAt", "sources", "mode")
            }
            // Set equality, so a missing key fails just as an extra one does.
            require(root.keySet() == rootKeys)
            val options = if (v2) {
                root.get("deliveryOptions") as? JsonObject ?: throw IllegalArgumentException()
            } else {
                null
            }
            if (v2) {
                require(options!!.keySet() == setOf("hideLinkOnRecipient", "requestAutomaticAcceptance"))
            }
            // Version 1 payloads get false for both options.
            val hideLinkOnRecipient = decodeBooleanOption(v2, options, "hideLinkOnRecipient")
            val requestAutomaticAcceptance = decodeBooleanOption(v2, options, "requestAutomaticAcceptance")
            val createdAt = Instant.parse(text(root, "createdAt", required = true)).toEpochMilli()
            // Example: with nowMs 1,000,000,000,000, createdAt is accepted from 999,395,200,000 up
            // to 1,000,000,600,000.
            require(createdAt > 0L && createdAt >= nowMs - MAX_AGE_MS && createdAt <= nowMs + MAX_FUTURE_MS)
            val mode = SourceTransferApplyModeV1.valueOf(text(root, "mode", required = true))
            val items = root.get("sources") as? JsonArray ?: throw IllegalArgumentException()
            require(items.size() in 1..20)
            val parsed = items.map { element ->
                val item = element as? JsonObject ?: throw IllegalArgumentException()
                require(item.keySet() == setOf("name", "config"))
                val name = text(item, "name", required = true)
                require(name.isNotBlank() && name.length <= 200)
                val configJson = item.get("config") as? JsonObject ?: throw IllegalArgumentException()
                // Subset check: unknown keys fail, while absent ones fall back to empty strings or
                // null below.
                require(configJson.keySet().all(CONFIG_KEYS::contains))
                val protocol = Protocol.valueOf(text(configJson, "protocol", required = true))
                val endpoint = text(configJson, "endpoint", required = true)
                require(endpoint.isNotBlank() && endpoint.length <= 8192)
                val epgUrl = text(configJson, "epgUrl")
                val username = text(configJson, "username")
                val password = text(configJson, "password")
                val mac = text(configJson, "mac")
                // Absent fields arrive as empty strings and pass these bounds.
                require(
                    username.length <= 4096 && password.length <= 4096 &&
                        epgUrl.length <= 8192 && mac.length <= 64,
                )
                // A token may be absent or the empty string; any other value rejects the whole
                // delivery.
                require(text(configJson, "token").isEmpty())
                // headers collapses absent or null to an empty map, whereas magProfile keeps null
                // to mark absence.
                val headers = stringMap(configJson, "headers")
                val magProfile = stringMapOrNull(configJson, "magProfile")
                SourceConfig(
                    protocol = protocol,
                    endpoint = endpoint,
                    username = username,
                    password = password,
                    mac = mac,
                    headers = headers,
                    token = "",
                    epgUrl = epgUrl,
                    epgFallback = nullableText(configJson, "epgFallback"),
                    magProfile = magProfile,
                    playlistFallback = nullableText(configJson, "playlistFallback"),
                ).let { PortalIncomingSourceV1(name, it) }
            }
            PortalIncomingPayloadV1(
                requestedMode = mode,
                createdAtMs = createdAt,
                sources = parsed,
                hideLinkOnRecipient = hideLinkOnRecipient,
                requestAutomaticAcceptance = requestAutomaticAcceptance,
            )
        } catch (e: RuntimeException) {
            // Covers JSON parse errors, unknown enum names, bad timestamps and failed require
            // checks alike; the detail and cause are dropped.
            throw IllegalArgumentException("Conteúdo de transferência inválido.")
        }
    }

    private fun decodeBooleanOption(v2: Boolean, options: JsonObject?, key: String): Boolean {
        if (!v2) return false
        // Only reached for version 2 after the key-set check, so options is non-null and the key
        // exists.
        val primitive = options!!.get(key) as? JsonPrimitive ?: throw IllegalArgumentException()
        require(primitive.isBoolean)
        return primitive.asBoolean
    }

    /**
     * An absent optional key yields an empty string. An explicit JSON null is not a JsonPrimitive
     * and fails even when the key is optional. A missing required key fails the same check.
     */
    private fun text(json: JsonObject, key: String, required: Boolean = false): String {
        val primitive = json.get(key)
        if (primitive == null && !required) return ""
        require(
            primitive is JsonPrimitive && primitive.isString,
        )
        return primitive.asString
    }

    /**
     * Unlike text, both an absent key and JSON null become null; a present string is capped at
     * 8192 characters.
     */
    private fun nullableText(json: JsonObject, key: String): String? {
        if (!json.has(key)) return null
        val primitive = json.get(key)
        if (primitive.isJsonNull) return null
        require(primitive.isJsonPrimitive && primitive.asJsonPrimitive.isString)
        return primitive.asString.also { require(it.length <= 8192) }
    }

    private fun stringMap(json: JsonObject, key: String): Map<String, String> =
        stringMapOrNull(json, key).orEmpty()

    private fun stringMapOrNull(json: JsonObject, key: String): Map<String, String>? {
        if (!json.has(key)) return null
        val raw = json.get(key)
        if (raw.isJsonNull) return null
        val object_ = raw as? JsonObject ?: throw IllegalArgumentException()
        // At most 32 entries, each with a non-blank key of up to 256 characters and a string value
        // of up to 4096.
        require(object_.size() <= 32)
        return object_.entrySet().associate { entry ->
            require(entry.key.isNotBlank() && entry.key.length <= 256)
            require(entry.value.isJsonPrimitive && entry.value.asJsonPrimitive.isString)
            require(entry.value.asString.length <= 4096)
            entry.key to entry.value.asString
        }
    }
}
