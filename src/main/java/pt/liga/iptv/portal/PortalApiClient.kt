/*
 * Client for an HTTPS portal that registers a device, looks up destination encryption keys, sends
 * encrypted deliveries to up to five devices, and lists and acknowledges inbox deliveries. Every
 * call goes through the private post, which resolves the path against the checked origin, reads at
 * most 4 MiB, parses a JSON object and turns any non-success status into an IOException. Send,
 * inbox and ack first post the device id from prepareRegistration to the challenge endpoint, then
 * sign the method, path, challenge and exact body with signedHeaders. The numericDestinations flag
 * moves key lookup, sending and numeric registration to v2 paths, and registerNumeric requires it.
 */
package pt.liga.iptv.portal

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import pt.liga.iptv.backup.LigaNumericDeviceIdV2

class PortalApiClient(
    origin: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .build(),
    private val numericDestinations: Boolean = false,
) {
    /**
     * Only a bare origin is accepted: root path, no query, fragment or credentials, so the paths
     * joined in post are never nested under another segment; an origin ending in "/api" fails
     * here.
     */
    private val base = origin.toHttpUrl().also {
        require(it.scheme == "https") { "O Portal LIGA exige HTTPS." }
        require(it.encodedPath == "/" && it.query == null && it.fragment == null &&
            it.username.isBlank() && it.password.isBlank()) { "Origem do Portal LIGA inválida." }
    }

    data class EncryptedDelivery(val deliveryId: String, val keyId: String, val wrappedKey: String, val iv: String, val ciphertext: String)
    data class DeliveryReceipt(val state: String)
    data class DeviceSendReceipt(val batchId: String, val recipientCount: Int)

    suspend fun destinationKeys(deviceIds: List<String>): List<PortalDestinationKeyV1> = withContext(Dispatchers.IO) {
        /**
         * Between one and five ids are allowed, and a repeated id is rejected before any request
         * is sent.
         */
        require(deviceIds.size in 1..5 && deviceIds.distinct().size == deviceIds.size)
        val body = deviceIds.let { Gson().toJson(mapOf("deviceIds" to it)) }
        val path = if (numericDestinations) "/api/v2/destinations/keys" else "/api/v1/destinations/keys"
        val response = post(path, body).getAsJsonArray("destinations")
            ?: throw IOException("Chaves de destino indisponíveis.")
        /**
         * The portal must answer with exactly one key per requested id.
         */
        require(response.size() == deviceIds.size)
        response.map { item ->
            val value = item.asJsonObject
            PortalDestinationKeyV1(
                value["deviceId"]?.asString ?: throw IOException("ID de destino ausente."),
                value["encryptionKey"]?.asString ?: throw IOException("Chave de destino ausente."),
                value["keyId"]?.asString ?: throw IOException("ID de chave ausente."),
            )
        }.also {
            // List equality checks order too, so correct ids returned in a different order fail
            // with IllegalArgumentException rather than IOException.
            require(it.map(PortalDestinationKeyV1::deviceId) == deviceIds) {
                "O Portal devolveu destinos diferentes dos seleccionados."
            }
        }
    }

    suspend fun sendDevice(keys: PortalDeviceProof, deliveries: List<PortalOutgoingDeliveryV1>): DeviceSendReceipt = withContext(Dispatchers.IO) {
        // Each delivery must target a different device, and at most five may be sent.
        require(deliveries.size in 1..5 && deliveries.map(PortalOutgoingDeliveryV1::deviceId).distinct().size == deliveries.size)
        val deviceId = keys.prepareRegistration().deviceId
        val challenge = post("/api/v1/devices/challenge", Gson().toJson(mapOf("deviceId" to deviceId)))
            .get("challenge")?.asString ?: throw IOException("Desafio ausente.")
        // The challenge must be exactly 32 characters from letters, digits, underscore and hyphen.
        require(challenge.matches(Regex("^[A-Za-z0-9_-]{32}$")))
        val body = Gson().toJson(mapOf("deliveries" to deliveries))
        val sendPath = if (numericDestinations) "/api/v2/devices/send" else "/api/v1/devices/send"
        // The signature covers this exact body string, so the body posted on the next line must
        // not be re-serialised or changed.
        val headers = keys.signedHeaders("POST", sendPath, challenge, body)
        val response = post(sendPath, body, headers)
        if (response.get("state")?.asString != "queued") throw IOException("Entrega ainda não confirmada.")
        DeviceSendReceipt(
            response.get("batchId")?.asString.orEmpty().also {
                // The batch id must be 36 characters of lower-case hex and hyphens, and
                // recipientCount must equal the number of deliveries; three deliveries need a
                // recipientCount of 3.
                require(it.matches(Regex("^[0-9a-f-]{36}$")) && response.get("recipientCount")?.asInt == deliveries.size)
            },
            response.get("recipientCount")?.asInt ?: 0,
        )
    }

    suspend fun register(keys: PortalDeviceProof, enrollmentCode: String): Boolean = withContext(Dispatchers.IO) {
        // An empty code sends no enrollment header; any other code must be 43 characters from
        // letters, digits, underscore and hyphen.
        if (enrollmentCode.isNotEmpty()) require(enrollmentCode.matches(Regex("^[A-Za-z0-9_-]{43}$"))) { "Código de registo de testes inválido." }
        val registration = keys.prepareRegistration()
        val response = post(
            "/api/v1/devices/register",
            Gson().toJson(registration),
            if (enrollmentCode.isEmpty()) emptyMap() else mapOf("X-Liga-Enrollment" to enrollmentCode),
        )
        // Registration counts as successful only when the portal echoes both this device id and
        // this device's encryption key id.
        response.get("deviceId")?.asString == registration.deviceId &&
            response.get("keyId")?.asString == keys.encryptionKeyId()
    }

    suspend fun registerNumeric(keys: PortalDeviceProof, numericId: String): Boolean = withContext(Dispatchers.IO) {
        require(numericDestinations) { "Cliente de Portal numérico obrigatório." }
        // The portal must echo this normalised form, not the raw input, for the result to be true.
        val publicId = LigaNumericDeviceIdV2.normalize(numericId)
        val registration = keys.prepareRegistration()
        val response = post(
            "/api/v2/devices/register",
            Gson().toJson(mapOf("publicId" to publicId, "registration" to registration)),
        )
        response["deviceId"]?.asString == publicId && response["keyId"]?.asString == keys.encryptionKeyId()
    }

    suspend fun pending(keys: PortalDeviceProof): List<EncryptedDelivery> = withContext(Dispatchers.IO) {
        val device = keys.prepareRegistration().deviceId
        val challenge = post("/api/v1/devices/challenge", Gson().toJson(mapOf("deviceId" to device)))
            .get("challenge")?.asString ?: throw IOException("Desafio ausente.")
        require(challenge.matches(Regex("^[A-Za-z0-9_-]{32}$"))) { "Desafio inválido." }
        // An empty JSON object is still signed, so the portal can check the signature over this
        // exact string.
        val body = "{}"
        val headers = keys.signedHeaders("POST", "/api/v1/devices/inbox", challenge, body)
        val values = post("/api/v1/devices/inbox", body, headers)
            .getAsJsonArray("deliveries") ?: throw IOException("Caixa de entrada inválida.")
        // More than 30 deliveries fails with IllegalArgumentException, and none of them are
        // returned.
        require(values.size() <= 30) { "Demasiadas entregas." }
        values.map {
            val value = it.asJsonObject
            // A missing or empty field in any single delivery rejects the whole inbox with one
            // IOException.
            fun required(key: String) = value.get(key)?.asString?.takeIf(String::isNotEmpty)
                ?: throw IOException("Entrega incompleta.")
            EncryptedDelivery(required("deliveryId"), required("keyId"), required("wrappedKey"), required("iv"), required("ciphertext"))
        }
    }

    suspend fun acknowledge(keys: PortalDeviceProof, deliveryId: String, status: String): DeliveryReceipt =
        withContext(Dispatchers.IO) {
            // Only these three outcomes can be reported; any other status fails before a challenge
            // is requested.
            require(status in setOf("applied", "rejected", "failed"))
            // The delivery id must have the same 36-character hex-and-hyphen form as a send batch
            // id.
            require(deliveryId.matches(Regex("^[0-9a-f-]{36}$")))
            val device = keys.prepareRegistration().deviceId
            val challenge = post("/api/v1/devices/challenge", Gson().toJson(mapOf("deviceId" to device)))
                .get("challenge")?.asString ?: throw IOException("Desafio ausente.")
            val body = Gson().toJson(mapOf("deliveryId" to deliveryId, "status" to status))
            val response = post("/api/v1/devices/ack", body, keys.signedHeaders("POST", "/api/v1/devices/ack", challenge, body))
            DeliveryReceipt(response.get("state")?.asString ?: throw IOException("Confirmação inválida."))
        }

    /**
     * The leading slash is trimmed because addPathSegments splits on slashes and would otherwise
     * add an empty segment. Cache-Control is set last, so it replaces any caller header with the
     * same name.
     */
    private fun post(path: String, body: String, headers: Map<String, String> = emptyMap()): JsonObject {
        val request = Request.Builder().url(base.newBuilder().addPathSegments(path.trimStart('/')).build())
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .apply { headers.forEach { (name, value) -> header(name, value) } }
            .header("Cache-Control", "no-store").build()
        client.newCall(request).execute().use { r ->
            val stream = ByteArrayOutputStream()
            r.body?.byteStream()?.use { input ->
                val buffer = ByteArray(8192)
                while (true) { val read = input.read(buffer); if (read < 0) break
                    // The size cap is checked before each write, and crossing it throws
                    // IllegalArgumentException; with 4,190,000 bytes buffered, a further
                    // 8,192-byte read exceeds the 4,194,304 limit.
                    require(stream.size() + read <= MAX_RESPONSE_BYTES) { "Resposta do Portal demasiado grande." }
                    stream.write(buffer, 0, read) }
            }
            // The body is parsed before the status is checked, so an error response whose body is
            // empty or not a JSON object is reported as an invalid response.
            val value = runCatching { JsonParser.parseString(stream.toString(Charsets.UTF_8.name())).asJsonObject }
                .getOrNull() ?: throw IOException("Resposta do Portal inválida.")
            if (!r.isSuccessful) {
                // Only a short code of upper-case letters, digits and underscores is passed on from the portal
                val errorCode = value.get("error")?.asString?.take(40)
                    ?.filter { it.isUpperCase() || it.isDigit() || it == '_' }
                // If filtering leaves nothing, the generic code is used; "bad-key" keeps no
                // characters and becomes REQUEST_FAILED, while "RATE_LIMIT" passes through
                // unchanged.
                throw IOException("Portal LIGA: ${errorCode?.ifBlank { null } ?: "REQUEST_FAILED"}")
            }
            return value
        }
    }

    /**
     * Four MiB is 4,194,304 bytes, counted over the raw response body before decoding.
     */
    companion object { private const val MAX_RESPONSE_BYTES = 4 * 1024 * 1024 }
}
