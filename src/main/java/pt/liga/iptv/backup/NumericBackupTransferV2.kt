/*
 * Sends one locally stored encrypted backup to a paired device over a live socket, and receives
 * such a backup on the other side. The sender wraps the backup's recovery code for the recipient
 * and waits for `peer_ready`. It then sends a `start` frame and one base64 chunk at a time, moving
 * to the next chunk only after a matching `ack_chunk`, and finishes with a `finish` frame. The
 * receiver validates `start`, unwraps the code, checks each chunk's index, encoding and length,
 * then verifies the SHA-256 digest and runs decryption before saving and replying `stored`. Both
 * directions share the chunk size, digest format and frame checks, run under a 310-second timeout
 * and close the socket on exit.
 */
package pt.liga.iptv.backup

import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import pt.liga.iptv.portal.NumericBackupSocketV2
import pt.liga.iptv.portal.NumericIdentityApiV2
import pt.liga.iptv.portal.PortalDeviceKeyStore

class NumericBackupTransferV2(
    private val api: NumericIdentityApiV2,
    private val keys: PortalDeviceKeyStore,
    private val store: LocalEncryptedBackupStoreV2,
    private val ownId: String
) {
    /**
     * Normalized once and used as this device's id in every api call and in the self-send check.
     */
    private val id = LigaNumericDeviceIdV2.normalize(ownId)
    /**
     * Lowercase 64-character hex, the same format `digest` produces.
     */
    private val sha = Regex("^[a-f0-9]{64}$")
    private val uuid = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
    /**
     * Upper bound on the `byteLength` that `receive` accepts in a `start` frame.
     */
    private val maxBytes = 8_388_641
    /**
     * Shared by sender and receiver: the chunk count is the ceiling of size / 8192. For example,
     * 20,000 bytes give (20000 + 8191) / 8192 = 3 chunks, with a last chunk of 3,616 bytes.
     */
    private val chunkSize = 8_192

    /**
     * Lists the device ids returned by `api.trusted` for this device; `send` accepts only one of
     * these as its destination.
     */
    suspend fun trustedDestinations(): List<String> =
        api.trusted(keys, id).map { it.deviceId }

    suspend fun send(backupId: String, destination: String, onStatus: suspend (String) -> Unit = {}): SendResult =
        withContext(Dispatchers.IO) {
            val target = LigaNumericDeviceIdV2.normalize(destination)
            check(target != id) { "Não podes enviar para o próprio dispositivo." }
            // `singleOrNull` yields null when no entry matches and also when several do, so both
            // cases are reported as not paired.
            val recipient = api.trusted(keys, id).singleOrNull { it.deviceId == target }
                ?: throw IllegalArgumentException("O destino ainda não está emparelhado.")
            // Fails before any socket is opened if no recovery code is stored for this backup.
            val recoveryCode = checkNotNull(store.recoveryKeys.read(backupId)) {
                "Este backup não tem código local. Verifica-o e guarda a chave antes de o enviar."
            }
            // The wrapped key id and ciphertext travel in the `start` frame so the receiver can
            // unwrap the code with its own keys.
            val wrapped = BackupRecoveryTransportV2.wrap(recoveryCode, recipient)
            val encrypted = store.read(backupId)
            // Computed over the whole encrypted payload. The receiver compares it after reassembly
            // and must echo it back in the `stored` receipt.
            val digest = digest(encrypted)
            val transferId = UUID.randomUUID().toString()
            val chunks = (encrypted.size + chunkSize - 1) / chunkSize
            // Opened toward the target; `receive` opens with its own id on both ends.
            val socket = api.openLive(keys, id, target)
            try {
                var sent = false
                // Index of the chunk awaiting acknowledgement; after the last ack it equals
                // `chunks`.
                var chunk = 0
                // Covers the whole exchange in milliseconds; on timeout the cancellation
                // propagates and the `finally` block still runs.
                withTimeout(310_000) {
                    for (frame in socket.events) {
                        when (required(frame, "type")) {
                            "connected" -> onStatus("A aguardar que o destino abra a recepção...")
                            "peer_ready" -> {
                                // A second `peer_ready` is rejected, so `start` and chunk 0 go out
                                // only once.
                                if (sent) throw IOException("TRANSFER_DUPLICATE_READY")
                                sent = true
                                // `socket.send` reports success as a Boolean; false becomes an
                                // IllegalStateException.
                                check(socket.send(mapOf(
                                    "type" to "start",
                                    "transferId" to transferId,
                                    "byteLength" to encrypted.size,
                                    "chunks" to chunks,
                                    "sha256" to digest,
                                    "targetKeyId" to wrapped.keyId,
                                    "recoveryWrapped" to wrapped.ciphertext
                                ))) { "TRANSFER_SEND_FAILED" }
                                // Only chunk 0 is sent here; each later chunk is sent only after
                                // the previous index is acknowledged.
                                sendChunk(socket, encrypted, transferId, chunk)
                                onStatus("A transferir backup cifrado...")
                            }
                            "ack_chunk" -> {
                                // The ack must follow `start`, carry this transfer id and name the
                                // chunk just sent; any other order aborts the transfer.
                                if (!(sent && required(frame, "transferId") == transferId &&
                                        frame["index"]?.asInt == chunk)) {
                                    throw IOException("TRANSFER_INVALID_ACK")
                                }
                                chunk += 1
                                if (chunk < chunks) {
                                    sendChunk(socket, encrypted, transferId, chunk)
                                } else {
                                    // Sent after the last ack, when `chunk` has reached `chunks`.
                                    check(socket.send(mapOf("type" to "finish", "transferId" to transferId))) {
                                        "TRANSFER_SEND_FAILED"
                                    }
                                }
                            }
                            "stored" -> {
                                // The receipt counts only after every chunk was acknowledged and
                                // the receiver's digest equals the one sent.
                                if (!(sent && chunk == chunks && required(frame, "transferId") == transferId &&
                                        required(frame, "sha256") == digest)) {
                                    throw IOException("TRANSFER_INVALID_RECEIPT")
                                }
                                onStatus("O backup foi guardado no destino e confirmado.")
                                return@withTimeout
                            }
                            "closed" -> throw IOException("TRANSFER_CLOSED")
                            else -> throw IOException("TRANSFER_INVALID_FRAME")
                        }
                    }
                    // The event stream ended without a receipt.
                    throw IOException("TRANSFER_CONNECTION_FAILED")
                }
                SendResult(digest, encrypted.size)
            } finally {
                socket.close()
                // The encrypted buffer is zeroed on every exit, whether success, failure or
                // timeout.
                encrypted.fill(0)
            }
        }

    suspend fun receive(onStatus: suspend (String) -> Unit = {}): LocalEncryptedBackupStoreV2.Stored =
        withContext(Dispatchers.IO) {
            val socket = api.openLive(keys, id, id)
            // Stays null until a valid `start` arrives; the other variables are filled from the
            // same frame.
            var transferId: String? = null
            var expectedBytes = 0
            var expectedChunks = 0
            var expectedSha = ""
            var recoveryCode: String? = null
            var index = 0
            val output = ByteArrayOutputStream()
            try {
                withTimeout(310_000) {
                    for (frame in socket.events) {
                        when (required(frame, "type")) {
                            "connected" -> onStatus("Recepção aberta. À espera de outro dispositivo...")
                            "peer_ready" -> onStatus("Dispositivo emparelhado ligado.")
                            "start" -> {
                                // Only one `start` is accepted per connection.
                                check(transferId == null) { "TRANSFER_REPEATED_START" }
                                val nextTransferId = required(frame, "transferId")
                                val nextSha = required(frame, "sha256")
                                // Missing numeric fields become -1, which fails the range check
                                // below.
                                val nextBytes = frame["byteLength"]?.asInt ?: -1
                                val nextChunks = frame["chunks"]?.asInt ?: -1
                                // The chunk count must match the byte length. For example, a
                                // `byteLength` of 20,000 must declare 3 chunks.
                                require(uuid.matches(nextTransferId) &&
                                    sha.matches(nextSha) &&
                                    nextBytes in 34..maxBytes &&
                                    nextChunks == (nextBytes + chunkSize - 1) / chunkSize) {
                                    "Transferência inválida."
                                }
                                // If unwrapping throws, the transfer aborts before any state is
                                // recorded.
                                recoveryCode = keys.unwrapBackupRecoveryCode(
                                    required(frame, "recoveryWrapped"),
                                    required(frame, "targetKeyId")
                                )
                                transferId = nextTransferId
                                expectedSha = nextSha
                                expectedChunks = nextChunks
                                expectedBytes = nextBytes
                                index = 0
                                onStatus("A receber ${expectedBytes / 1024} KB cifrados...")
                            }
                            "chunk" -> {
                                val current = transferId ?: throw IOException("TRANSFER_NO_START")
                                // The chunk must carry the current transfer id and the next
                                // expected index, and must lie within the declared count.
                                if (!(required(frame, "transferId") == current &&
                                        frame["index"]?.asInt == index && index < expectedChunks)) {
                                    throw IOException("TRANSFER_WRONG_CHUNK")
                                }
                                val encoded = required(frame, "data")
                                // Any decoder failure is reported as one IOException.
                                val bytes = try {
                                    Base64.getUrlDecoder().decode(encoded)
                                } catch (e: Exception) {
                                    throw IOException("TRANSFER_INVALID_BASE64")
                                }
                                // Only the canonical unpadded encoding is accepted
                                val canonical = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
                                // Every chunk is 8,192 bytes except the last, which holds the
                                // remainder. With 20,000 bytes and 16,384 already written, the
                                // third chunk must be 3,616 bytes.
                                val expectedLength = min(chunkSize, expectedBytes - output.size())
                                if (canonical != encoded || bytes.size != expectedLength) {
                                    throw IOException("TRANSFER_INVALID_CHUNK")
                                }
                                output.write(bytes)
                                // The chunk array is cleared once its bytes are copied into
                                // `output`.
                                bytes.fill(0)
                                // The ack is sent only after the bytes are written, and the sender
                                // waits for it before sending the next chunk.
                                check(socket.send(mapOf("type" to "ack_chunk", "transferId" to current, "index" to index))) {
                                    "TRANSFER_ACK_FAILED"
                                }
                                index += 1
                            }
                            "finish" -> {
                                val current = transferId ?: throw IOException("TRANSFER_NO_START")
                                // Completion requires every chunk and exactly the declared byte
                                // count.
                                check(required(frame, "transferId") == current && index == expectedChunks &&
                                    output.size() == expectedBytes) { "Backup incompleto." }
                                val encrypted = output.toByteArray()
                                try {
                                    check(digest(encrypted) == expectedSha) { "Integridade do backup inválida." }
                                    val code = checkNotNull(recoveryCode)
                                    // Decryption runs with the unwrapped code before anything is
                                    // saved; its result is not kept.
                                    BackupPayloadCodecV1.decrypt(encrypted, code)
                                    val stored = store.saveEncrypted(encrypted)
                                    try {
                                        // If saving the code fails, the just-saved backup is
                                        // deleted so it does not remain without its code, and the
                                        // error is rethrown.
                                        store.recoveryKeys.save(stored.id, code)
                                    } catch (error: Exception) {
                                        store.deleteAfterConfirmation(stored.id, true)
                                        throw error
                                    }
                                    // The receipt is sent only after both the backup and its code
                                    // are saved; the sender checks the returned digest.
                                    check(socket.send(mapOf(
                                        "type" to "stored",
                                        "transferId" to current,
                                        "sha256" to expectedSha
                                    ))) { "TRANSFER_RECEIPT_FAILED" }
                                    onStatus("Backup cifrado guardado localmente. Nenhuma lista foi restaurada.")
                                    // The stored entry leaves the loop as the value of
                                    // `withTimeout`, which is the method's result.
                                    return@withTimeout stored
                                } finally {
                                    encrypted.fill(0)
                                }
                            }
                            "closed" -> throw IOException("TRANSFER_CLOSED")
                            else -> throw IOException("TRANSFER_INVALID_FRAME")
                        }
                    }
                    // The event stream ended before `finish`.
                    throw IOException("TRANSFER_DISCONNECTED")
                }
            } finally {
                // Closed on every exit path, including timeouts.
                socket.close()
            }
        }

    /**
     * Copies and encodes one slice of `bytes`. For example, index 2 of a 20,000-byte payload
     * covers 16,384 until 20,000. The `require` rejects indexes past the data and an empty array.
     */
    private fun sendChunk(socket: NumericBackupSocketV2, bytes: ByteArray, transferId: String, index: Int) {
        val start = index * chunkSize
        val end = min(bytes.size, start + chunkSize)
        require(start in 0 until end && end <= bytes.size)
        val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.copyOfRange(start, end))
        check(socket.send(mapOf(
            "type" to "chunk",
            "transferId" to transferId,
            "index" to index,
            "data" to encoded
        ))) { "TRANSFER_SEND_FAILED" }
    }

    /**
     * Produces lowercase two-digit hex per byte, giving 64 characters that match `sha`.
     */
    private fun digest(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
            "%02x".format(it.toInt() and 0xff)
        }

    /**
     * Returns a non-blank string field. Missing, non-string (including numbers) or blank values
     * all raise TRANSFER_INVALID_FRAME.
     */
    private fun required(frame: JsonObject, name: String): String =
        frame[name]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
            ?.takeIf { it.isNotBlank() }
            ?: throw IOException("TRANSFER_INVALID_FRAME")

    /**
     * Returned by `send` with the digest the receiver confirmed and the payload size in bytes.
     */
    data class SendResult(val sha256: String, val totalBytes: Int)
}
