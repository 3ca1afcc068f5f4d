/*
 * A client for a device identity and pairing HTTP service. It registers a device, runs a PIN
 * pairing handshake (open, claim, pending, decide, status), lists trusted devices and opens a live
 * socket to another device. Every call except register and openLive goes through signed: it first
 * POSTs /v2/challenge for the caller's id, then sends the real request with headers that
 * PortalDeviceProof builds over that challenge, so each signed call costs two round trips. All
 * HTTP traffic funnels through post, which caps response size, insists on a JSON object and turns
 * non-2xx replies into IOException.
 */
package pt.liga.iptv.portal

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import pt.liga.iptv.backup.LigaNumericDeviceIdV2
import pt.liga.iptv.backup.LigaPairingPinV2
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The default client has a 10 s connect timeout and a 25 s whole-call timeout. openLive derives a
 * copy of it without the call deadline.
 */
class NumericIdentityApiV2(
    origin: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * toHttpUrl throws IllegalArgumentException on an unparseable origin before the init check
     * runs.
     */
    private val base: HttpUrl = origin.toHttpUrl()
    private val gson = Gson()

    init {
        require(
            base.scheme == "https" &&
                base.encodedPath == "/" &&
                base.query == null &&
                base.fragment == null &&
                base.username.isBlank() &&
                base.password.isBlank(),
        ) { "O serviço de identidade exige uma origem HTTPS sem caminho." }
    }

    data class Registration(
        val deviceId: String,
        val alreadyRegistered: Boolean,
    )

    data class PairCode(
        val sessionId: String,
        val deviceId: String,
        val pin: String,
    )

    data class Pending(
        val sessionId: String,
        val senderId: String,
    )

    data class Trusted(
        val deviceId: String,
        val encryptionKey: String,
        val keyId: String,
    )

    /**
     * This call is unsigned, and the body is whatever keys.prepareRegistration() serializes to
     * through Gson. alreadyRegistered is true only when the field is present and true; a missing
     * field reads as false.
     */
    suspend fun register(keys: PortalDeviceProof): Registration = withContext(Dispatchers.IO) {
        val response = post("/v2/devices/register", gson.toJson(keys.prepareRegistration()))
        Registration(
            deviceId = LigaNumericDeviceIdV2.normalize(response.required("deviceId")),
            alreadyRegistered = response.get("alreadyRegistered")?.asBoolean == true,
        )
    }

    suspend fun open(keys: PortalDeviceProof, ownId: String): PairCode {
        val response = signed(keys, ownId, "/v2/pair/open", "{}")
        val deviceId = LigaNumericDeviceIdV2.normalize(response.required("deviceId"))
        // The server's deviceId is normalized, but ownId is compared exactly as given. So ownId
        // must already be in normalized form to match.
        if (deviceId != ownId) throw IllegalArgumentException("Identidade do destinatário inesperada.")
        // Named arguments are evaluated in call-site order: the pin is validated before the session id.
        return PairCode(
            deviceId = deviceId,
            pin = LigaPairingPinV2.normalize(response.required("pin")),
            sessionId = response.required("sessionId").checkUuid(),
        ).also {
            // This runs only after PairCode is built, so a bad pin or session id fails first. A
            // missing expiresInSeconds, or any value other than 300, fails with
            // IllegalArgumentException.
            require(response.get("expiresInSeconds")?.asInt == 300)
        }
    }

    suspend fun claim(keys: PortalDeviceProof, ownId: String, targetId: String, pin: String): String {
        val body = gson.toJson(
            mapOf(
                "receiverId" to LigaNumericDeviceIdV2.normalize(targetId),
                "pin" to LigaPairingPinV2.normalize(pin),
            ),
        )
        val response = signed(keys, ownId, "/v2/pair/claim", body)
        // Any state other than pending_approval throws instead of returning a session id.
        require(response.required("state") == "pending_approval")
        return response.required("sessionId").checkUuid()
    }

    suspend fun pending(keys: PortalDeviceProof, ownId: String): List<Pending> {
        val response = signed(keys, ownId, "/v2/pair/pending", "{}")
        val items = response.getAsJsonArray("pending") ?: throw IOException("Resposta incompleta.")
        // More than 5 entries are rejected, and an empty array yields an empty list. Each entry
        // must be a JSON object, or asJsonObject throws.
        require(items.size() <= 5)
        return items.map {
            val item = it.asJsonObject
            Pending(
                sessionId = item.required("sessionId").checkUuid(),
                senderId = LigaNumericDeviceIdV2.normalize(item.required("senderId")),
            )
        }
    }

    suspend fun decide(keys: PortalDeviceProof, ownId: String, sessionId: String, approve: Boolean): Boolean {
        val body = gson.toJson(
            mapOf(
                "sessionId" to sessionId.checkUuid(),
                "approve" to approve,
            ),
        )
        val response = signed(keys, ownId, "/v2/pair/decide", body)
        // Returns false, rather than throwing, when the state differs from the expected outcome.
        // For example, approve=true with a reply state of "rejected" gives false.
        return response.required("state") == if (approve) "approved" else "rejected"
    }

    suspend fun status(keys: PortalDeviceProof, ownId: String, sessionId: String): String {
        val body = gson.toJson(mapOf("sessionId" to sessionId.checkUuid()))
        val state = signed(keys, ownId, "/v2/pair/status", body).required("state")
        // Unknown states fail with IllegalArgumentException, so callers only ever receive one of
        // these six strings.
        require(state in setOf("open", "claimed", "approved", "rejected", "cancelled", "expired"))
        return state
    }

    suspend fun trusted(keys: PortalDeviceProof, ownId: String): List<Trusted> {
        val response = signed(keys, ownId, "/v2/trusted", "{}")
        val items = response.getAsJsonArray("devices") ?: throw IOException("Resposta incompleta.")
        // At most 100 devices are accepted. keyId must be exactly 32 lowercase hex characters,
        // while encryptionKey is only checked to be a non-blank string.
        require(items.size() <= 100)
        return items.map {
            val item = it.asJsonObject
            val keyId = item.required("keyId")
            require(keyId.matches(Regex("^[a-f0-9]{32}$")))
            Trusted(
                deviceId = LigaNumericDeviceIdV2.normalize(item.required("deviceId")),
                encryptionKey = item.required("encryptionKey"),
                keyId = keyId,
            )
        }
    }

    suspend fun openLive(keys: PortalDeviceProof, ownId: String, targetId: String): NumericBackupSocketV2 = withContext(Dispatchers.IO) {
        val own = LigaNumericDeviceIdV2.normalize(ownId)
        val target = LigaNumericDeviceIdV2.normalize(targetId)
        // This is the same challenge exchange as signed. Here the headers are signed for GET on
        // /v2/live/<target> with an empty body, to match the socket handshake rather than a POST.
        val challenge = post("/v2/challenge", gson.toJson(mapOf("deviceId" to own))).required("challenge")
        require(challenge.matches(Regex("^[A-Za-z0-9_-]{32}$")))
        val path = "/v2/live/$target"
        val headers = keys.signedHeaders("GET", path, challenge, "")
        // A callTimeout of 0 removes the 25 s overall deadline so the long-lived socket is not cut
        // off, and a ping every 15 s keeps it alive. The derived client shares the original's
        // connection pool.
        val liveClient = client.newBuilder().callTimeout(0, TimeUnit.MILLISECONDS).pingInterval(15, TimeUnit.SECONDS).build()
        val socket = NumericBackupSocketV2(base.toString(), liveClient)
        socket.connect(target, headers)
        socket
    }

    // Fetches a fresh challenge for the device and signs the request with it.
    private suspend fun signed(keys: PortalDeviceProof, ownId: String, path: String, body: String): JsonObject = withContext(Dispatchers.IO) {
        val id = LigaNumericDeviceIdV2.normalize(ownId)
        val challenge = post("/v2/challenge", gson.toJson(mapOf("deviceId" to id))).required("challenge")
        // The challenge must be exactly 32 URL-safe base64 characters before it is signed.
        require(challenge.matches(Regex("^[A-Za-z0-9_-]{32}$"))) { "Desafio inválido." }
        val headers = keys.signedHeaders("POST", path, challenge, body)
        post(path, body, headers)
    }

    private fun post(path: String, body: String, headers: Map<String, String> = emptyMap()): JsonObject {
        // Only paths under /v2/ without a query are accepted. The leading slash is stripped so
        // that addPathSegments splits "/v2/pair/open" into three segments under base.
        require(path.startsWith("/v2/") && !path.contains('?'))
        val request = Request.Builder()
            .url(base.newBuilder().addPathSegments(path.removePrefix("/")).build())
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Cache-Control", "no-store")
            .apply { headers.forEach { (name, value) -> header(name, value) } }
            .build()
        // execute blocks the calling thread. post is not suspending, and every caller here invokes
        // it inside withContext(Dispatchers.IO).
        client.newCall(request).execute().use { response ->
            val raw = response.body?.byteStream()?.use { stream ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    // The body is read in 4 KiB chunks, and reading aborts as soon as the total
                    // would pass 128 KiB (131072 bytes). An oversized reply therefore fails before
                    // it is fully buffered.
                    if (out.size() + read > 128 * 1024) throw IOException("Resposta de identidade demasiado grande.")
                    out.write(buffer, 0, read)
                }
                out.toString(Charsets.UTF_8.name())
            } ?: throw IOException("Resposta de identidade vazia.")
            // The body is parsed before the status is checked, so error replies must also be a
            // JSON object. A non-JSON error page surfaces as "inválida" rather than as a status
            // code.
            val json = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
                ?: throw IOException("Resposta de identidade inválida.")
            if (!response.isSuccessful) {
                // Only uppercase letters, digits and underscores of the server's error code are surfaced.
                val code = json.get("error")?.asString.orEmpty()
                    .take(48)
                    .filter { it in 'A'..'Z' || it == '_' || it in '0'..'9' }
                    .ifEmpty { "REQUEST_FAILED" }
                // For example, {"error":"PIN_EXPIRED"} gives "Identidade LIGA: PIN_EXPIRED".
                // {"error":"pin-invalid"} filters down to nothing and becomes REQUEST_FAILED.
                throw IOException("Identidade LIGA: $code")
            }
            return json
        }
    }

    private fun JsonObject.required(field: String): String {
        // Only JSON string values count. Numbers, booleans, null, objects and blank strings all
        // throw IOException, so a numeric deviceId is rejected.
        val value = get(field)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
        if (value.isNullOrBlank()) throw IOException("Resposta de identidade incompleta.")
        return value
    }

    private fun String.checkUuid(): String {
        // The check covers only the length of 36 and the character set (lowercase hex plus
        // hyphens). It does not check where the hyphens sit.
        require(matches(Regex("^[a-f0-9-]{36}$"))) { "Sessão de emparelhamento inválida." }
        return this
    }
}
