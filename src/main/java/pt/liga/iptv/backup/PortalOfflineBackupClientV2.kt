/*
 * Sends encrypted backups from one numerically identified device to another through the portal
 * over HTTPS. The sender wraps the backup's local recovery key for the recipient's published
 * encryption key, registers the transfer with a signed init call, then uploads the bytes with the
 * bearer token it gets back. The recipient lists its inbox, downloads a backup, checks its size
 * and SHA-256, test-decrypts it, stores the backup and its key locally, and only then acknowledges
 * it. Each signed call first fetches a fresh challenge nonce, so every signed request takes two
 * round trips.
 */
package pt.liga.iptv.backup

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import pt.liga.iptv.portal.NumericIdentityApiV2
import pt.liga.iptv.portal.PortalApiClient
import pt.liga.iptv.portal.PortalDeviceKeyStore

class PortalOfflineBackupClientV2(
    origin: String,
    private val keys: PortalDeviceKeyStore,
    ownDeviceId: String,
    private val store: LocalEncryptedBackupStoreV2,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .callTimeout(95, TimeUnit.SECONDS)
        .followRedirects(false).build(),
) {
    private val base = origin.toHttpUrl()

    init {
        // The origin must be a bare https root with no query, fragment or credentials, or
        // construction throws IllegalArgumentException. path() appends endpoint segments directly
        // under this root.
        require(base.scheme == "https" && base.encodedPath == "/" &&
            base.query == null && base.fragment == null &&
            base.username.isBlank() && base.password.isBlank())
    }

    /**
     * Used to refuse sending to this device and to check that every inbox item is addressed to it.
     */
    private val ownId = LigaNumericDeviceIdV2.normalize(ownDeviceId)
    private val gson = Gson()
    /**
     * This is the shared upper bound for send, pending, receive and the download loop. The lower
     * bound of 34 is repeated at each of those places.
     */
    private val maxBytes = 8_388_641
    /**
     * Only lowercase hex matches, so an uppercase UUID from the portal is rejected.
     */
    private val transferIdPattern = Regex(
        "^[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}$"
    )

    /**
     * A pending() result holds only values that passed validation. receive and reject check
     * transferId and deviceId again because callers can build their own instances.
     */
    data class Pending(
        val transferId: String,
        val deviceId: String,
        val keyId: String,
        val wrappedRecoveryKey: String,
        val digest: String,
        val size: Int,
        val expiresAt: Long,
    )
    data class Sent(val transferId: String, val expiresAt: Long)

    suspend fun send(backupId: String, destinationId: String): Sent =
        withContext(Dispatchers.IO) {
            val target = LigaNumericDeviceIdV2.normalize(destinationId)
            // Both ids are compared after passing through normalize.
            require(target != ownId) { "Destino e origem têm de ser diferentes." }
            // A missing recovery key fails before any network call is made.
            val code = store.recoveryKeys.read(backupId)
                ?: throw java.io.IOException(
                    "Este backup não tem chave local de recuperação."
                )
            val publicApi = PortalApiClient(base.toString(), numericDestinations = true)
            // single() throws unless the portal returns exactly one key for the target.
            val recipient = publicApi.destinationKeys(listOf(target)).single()
            val wrapped = BackupRecoveryTransportV2.wrap(
                code,
                NumericIdentityApiV2.Trusted(
                    recipient.deviceId,
                    recipient.encryptionKey,
                    recipient.keyId,
                ),
            )
            // The plaintext buffer is zeroed in the finally block, whether sending succeeds or
            // fails.
            val bytes = store.read(backupId)
            try {
                check(bytes.size in 34..maxBytes) { "Backup demasiado grande." }
                // The digest and length sent here are what the recipient later compares against
                // the downloaded bytes.
                val init = signedJson("/api/v2/backups/init", mapOf(
                    "destinationId" to target,
                    "keyId" to wrapped.keyId,
                    "wrappedRecoveryKey" to wrapped.ciphertext,
                    "sha256" to bytes.sha256(),
                    "byteLength" to bytes.size,
                ))
                val transferId = init.required("transferId").also(::validateUuid)
                val uploadToken = init.required("uploadToken").also {
                    require(Regex("^[A-Za-z0-9_-]{43}$").matches(it))
                }
                // Here a missing expiry fails the send, while pending() defaults a missing expiry
                // to 0.
                val expiresAt = init["expiresAt"]?.asLong ?: throw java.io.IOException(
                    "Validade da cópia indisponível."
                )
                // The upload is authorised only by the bearer token, so it needs no challenge or
                // device signature.
                val response = jsonResponse(Request.Builder()
                    .url(path("/api/v2/backups/$transferId/upload"))
                    .header("Authorization", "Bearer $uploadToken")
                    .header("Cache-Control", "no-store")
                    .put(bytes.toRequestBody("application/octet-stream".toMediaType()))
                    .build())
                check(response.required("state") == "pending") {
                    "Backup não ficou pendente no Portal."
                }
                Sent(transferId, expiresAt)
            } finally {
                bytes.fill(0)
            }
        }

    suspend fun pending(): List<Pending> = withContext(Dispatchers.IO) {
        val response = signedJson("/api/v2/backups/inbox", emptyMap<String, Unit>())
        val array = response.getAsJsonArray("pending") ?: throw java.io.IOException(
            "Caixa de backups indisponível."
        )
        // More than ten entries rejects the whole inbox rather than returning part of it.
        require(array.size() <= 10) { "Demasiados backups pendentes." }
        // Any malformed item throws, which aborts the whole listing.
        array.map {
            val item = it.asJsonObject
            Pending(
                transferId = item.required("transferId").also(::validateUuid),
                deviceId = LigaNumericDeviceIdV2.normalize(item.required("deviceId"))
                    .also { id -> require(id == ownId) },
                keyId = item.required("keyId").also {
                    require(Regex("^[a-f0-9]{32}$").matches(it))
                },
                digest = item.required("sha256").also {
                    require(Regex("^[a-f0-9]{64}$").matches(it))
                },
                size = (item["byteLength"]?.asInt ?: throw java.io.IOException(
                    "Tamanho de backup inválido."
                )).also { size -> require(size in 34..maxBytes) },
                wrappedRecoveryKey = item.required("wrappedRecoveryKey"),
                expiresAt = item["expiresAt"]?.asLong ?: 0L,
            )
        }
    }

    suspend fun receive(item: Pending): LocalEncryptedBackupStoreV2.Stored =
        withContext(Dispatchers.IO) {
            validateUuid(item.transferId)
            require(item.deviceId == ownId && item.size in 34..maxBytes)
            // The key is unwrapped before downloading, so a key that cannot be unwrapped costs no
            // transfer.
            val code = keys.unwrapBackupRecoveryCode(item.wrappedRecoveryKey, item.keyId)
            val request = signedRequest(
                "GET",
                "/api/v2/backups/${item.transferId}/download",
                "",
            )
            // A raw call is used here because the body is binary and cannot go through
            // jsonResponse.
            val encrypted = http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw java.io.IOException("BACKUP_DOWNLOAD_FAILED")
                val digest = response.header("X-Liga-Backup-SHA256")
                // This comparison runs before the body is read. A missing header counts as a
                // mismatch.
                if (digest != item.digest) throw java.io.IOException("BACKUP_HASH_MISMATCH")
                response.body?.byteStream()?.use { input ->
                    java.io.ByteArrayOutputStream().use { out ->
                        val buffer = ByteArray(8_192)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            // The cap is checked before each write. For example, with maxBytes -
                            // 100 bytes already buffered, a read of 8192 bytes throws instead of
                            // writing.
                            if (out.size() + read > maxBytes) {
                                throw java.io.IOException("BACKUP_TOO_LARGE")
                            }
                            out.write(buffer, 0, read)
                        }
                        out.toByteArray()
                    }
                } ?: throw java.io.IOException("BACKUP_EMPTY_RESPONSE")
            }
            try {
                // The digest is recomputed from the bytes themselves, so the header value alone is
                // not trusted.
                if (encrypted.size != item.size || encrypted.sha256() != item.digest) {
                    throw java.io.IOException("BACKUP_INTEGRITY_FAILED")
                }
                // The decrypted result is discarded. The call only proves that the code opens this
                // payload, and it throws before anything is stored.
                BackupPayloadCodecV1.decrypt(encrypted, code)
                val stored = store.saveEncrypted(encrypted)
                // If saving the key fails, the stored backup is deleted, so no backup remains
                // without its recovery key.
                try {
                    store.recoveryKeys.save(stored.id, code)
                } catch (cause: Exception) {
                    store.deleteAfterConfirmation(stored.id, true)
                    throw cause
                }
                // The backup is acknowledged only after it is saved locally. If this call fails,
                // the local copy stays.
                val ack = signedJson("/api/v2/backups/ack", mapOf(
                    "transferId" to item.transferId,
                    "action" to "stored",
                ))
                require(ack.required("state") == "stored")
                stored
            } finally {
                encrypted.fill(0)
            }
        }

    /**
     * Returns true only if the portal echoes "rejected". Any other state gives false, and
     * transport or portal errors throw.
     */
    suspend fun reject(item: Pending): Boolean = withContext(Dispatchers.IO) {
        validateUuid(item.transferId)
        require(item.deviceId == ownId)
        signedJson("/api/v2/backups/ack", mapOf(
            "transferId" to item.transferId,
            "action" to "rejected",
        )).required("state") == "rejected"
    }

    suspend fun status(transferId: String): String = withContext(Dispatchers.IO) {
        validateUuid(transferId)
        val state = signedJson("/api/v2/backups/status",
            mapOf("transferId" to transferId)).required("state")
        // Any state outside this set throws rather than being passed to callers.
        require(state in setOf(
            "awaiting", "pending", "stored", "rejected", "expired"
        ))
        state
    }

    private fun validateUuid(value: String) {
        require(transferIdPattern.matches(value)) { "Transferência inválida." }
    }

    /**
     * The field must be a non-blank JSON string. Numbers, booleans, null and objects all count as
     * missing.
     */
    private fun JsonObject.required(name: String): String =
        this[name]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
            ?.asString?.takeIf { it.isNotBlank() }
            ?: throw java.io.IOException("Resposta incompleta do Portal.")

    /**
     * Endpoint paths are spliced in after the leading slash is removed. Only validated UUIDs are
     * interpolated into them.
     */
    private fun path(value: String): HttpUrl =
        base.newBuilder().addPathSegments(value.removePrefix("/")).build()

    private suspend fun signedJson(path: String, body: Any): JsonObject {
        val bodyJson = gson.toJson(body)
        return jsonResponse(signedRequest("POST", path, bodyJson))
    }

    private fun signedRequest(method: String, endpoint: String, body: String): Request {
        // The challenge is requested for the id from prepareRegistration, not for the numeric
        // ownId.
        val legacyDeviceId = keys.prepareRegistration().deviceId
        val challenge = jsonResponse(Request.Builder()
            .url(path("/api/v1/devices/challenge"))
            .post(gson.toJson(mapOf("deviceId" to legacyDeviceId))
                .toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build())
        val nonce = challenge.required("challenge")
        // The nonce must be exactly 32 URL-safe base64 characters before anything is signed with
        // it.
        require(Regex("^[A-Za-z0-9_-]{32}$").matches(nonce))
        // The signature covers the method, the endpoint path without host, the nonce and the exact
        // body string. The same string is sent as the POST body.
        val headers = keys.signedHeaders(method, endpoint, nonce, body)
        return Request.Builder().url(path(endpoint))
            .header("Cache-Control", "no-store").apply {
                headers.forEach { (name, value) -> header(name, value) }
            }
            .apply {
                if (method == "POST") post(body.toRequestBody(
                    "application/json; charset=utf-8".toMediaType()
                )) else get()
            }
            .build()
    }

    /**
     * At most 131072 bytes are read. The body is parsed before the status is checked, so a
     * non-JSON error page fails as an invalid response.
     */
    private fun jsonResponse(request: Request): JsonObject =
        http.newCall(request).execute().use { response ->
            val text = response.body?.byteStream()?.use { input ->
                java.io.ByteArrayOutputStream().use { out ->
                    val buffer = ByteArray(4_096)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        if (out.size() + read > 131_072) throw java.io.IOException(
                            "Resposta demasiado grande."
                        )
                        out.write(buffer, 0, read)
                    }
                    out.toString(Charsets.UTF_8.name())
                }
            } ?: throw java.io.IOException("Resposta vazia do Portal.")
            val json = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
                ?: throw java.io.IOException("Resposta inválida do Portal.")
            if (!response.isSuccessful) {
                throw java.io.IOException(
                    "Portal LIGA: ${json["error"]?.asString.orEmpty()
                        .filter { it in 'A'..'Z' || it in '0'..'9' || it == '_' }
                        .take(48).ifEmpty { "PORTAL_FAILED" }}"
                )
            }
            json
        }

    /**
     * Produces 64 lowercase hex characters, the format pending() expects in sha256.
     */
    private fun ByteArray.sha256(): String =
        MessageDigest.getInstance("SHA-256").digest(this)
            .joinToString("") { "%02x".format(it) }
}
