/*
 * Sends a chosen set of catalog sources to one other device through a relay socket as a single
 * encrypted envelope, then waits for that device's receipt. send opens the socket and reads frames
 * in order. After a recipient frame, it checks the offered key against the session code, encrypts
 * the sources from the repository and sends a delivery. A forwarded frame records the delivery id,
 * and a receipt carrying that same id ends the exchange. Relay failures and the timeout surface as
 * IOExceptions with RELAY_ codes, and the socket is closed on every exit.
 */
package pt.liga.iptv.portal

import com.google.gson.JsonObject
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import pt.liga.iptv.backup.SourceTransferRecipientV1
import pt.liga.iptv.repository.CatalogRepository

/**
 * Envia listas cifradas para um receptor já existente através do relay genérico.
 *
 * O relay apenas encaminha o envelope cifrado.
 */
class RelaySenderV1(
    private val repository: CatalogRepository,
    private val origin: String
) {
    /**
     * applied is true only when the receipt status is exactly "applied"; sourceCount is the number
     * of requested ids, not the number the repository returned.
     */
    data class Result(val applied: Boolean, val sourceCount: Int)

    suspend fun send(
        selectedIds: List<String>,
        rawCode: String,
        onProgress: suspend (String) -> Unit = {}
    ): Result = withContext(Dispatchers.IO) {
        // Requires 1 to 20 ids with no duplicates; for example ["a","a"] fails because its
        // distinct size 1 differs from 2, throwing IllegalArgumentException before any connection
        // is made.
        require(selectedIds.size in 1..20 && selectedIds.distinct().size == selectedIds.size)
        val code = RelaySessionCodeV1.validate(rawCode)
        val socket = RelaySocketV1(origin)
        try {
            socket.connect(code, "sender")
            onProgress("A ligar ao aparelho de destino...")
            // Limite de 5 minutos para toda a troca com o destino.
            withTimeout(300_000L) {
                var sent = false
                var forwardedDeliveryId: String? = null
                for (frame in socket.events) {
                    when (frame.requireString("type")) {
                        "waiting" -> onProgress("O destino ainda não abriu a recepção.")
                        "recipient" -> {
                            // A second recipient frame after the delivery has gone out aborts the
                            // transfer instead of encrypting again for another key.
                            if (sent) throw IOException("RELAY_DUPLICATE_RECIPIENT")
                            val recipient = PortalDestinationKeyV1(
                                frame.requireString("deviceId"),
                                frame.requireString("encryptionKey"),
                                frame.requireString("keyId")
                            )
                            // The key id must match the session code before anything is read or
                            // encrypted, so sources are only encrypted for the key the code refers
                            // to.
                            RelaySessionCodeV1.requireMatchesKey(code, recipient.keyId)
                            val selected = repository.portalSelectedSources(selectedIds)
                            onProgress("A cifrar ${selected.size} lista(s)...")
                            val envelope = PortalDeviceSendCryptoV1.encrypt(
                                selected,
                                SourceTransferRecipientV1(recipient.deviceId),
                                recipient
                            )
                            val delivery = mapOf(
                                "type" to "delivery",
                                "deviceId" to envelope.deviceId,
                                "keyId" to envelope.keyId,
                                "iv" to envelope.iv,
                                "wrappedKey" to envelope.wrappedKey,
                                "ciphertext" to envelope.ciphertext
                            )
                            // A false return makes check throw IllegalStateException, which is not
                            // turned into a RELAY_ IOException.
                            check(socket.send(delivery)) { "RELAY_CONNECTION_FAILED" }
                            sent = true
                            onProgress("Listas cifradas enviadas; a aguardar aceitação no destino.")
                        }
                        "forwarded" -> {
                            forwardedDeliveryId = frame.requireString("deliveryId")
                            onProgress("Transferência recebida pelo destino; falta aceitar.")
                        }
                        "receipt" -> {
                            val receipt = frame.requireString("deliveryId")
                            // A receipt is accepted only after a delivery was sent and only with
                            // the deliveryId from the forwarded frame; a receipt arriving before
                            // any forwarded frame fails because forwardedDeliveryId is still null.
                            if (!sent || receipt != forwardedDeliveryId) throw IOException("RELAY_INVALID_RECEIPT")
                            return@withTimeout Result(
                                frame.requireString("status") == "applied",
                                selectedIds.size
                            )
                        }
                        "peer_left", "closed" -> throw IOException("RELAY_DISCONNECTED")
                        "error" -> throw IOException("RELAY_${frame.requireString("code").take(50)}")
                        else -> throw IOException("RELAY_INVALID_RESPONSE")
                    }
                }
                // The frame stream ending without a receipt is treated as a disconnection.
                throw IOException("RELAY_DISCONNECTED")
            }
        } catch (_: TimeoutCancellationException) {
            // Rethrows the timeout cancellation as an IOException, so the caller gets
            // RELAY_TIMEOUT instead of a cancellation.
            throw IOException("RELAY_TIMEOUT")
        } finally {
            socket.close()
        }
    }

    /**
     * Accepts only a non-empty JSON string; a missing, null, numeric or empty value throws
     * RELAY_INVALID_RESPONSE.
     */
    private fun JsonObject.requireString(key: String): String =
        get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString?.takeIf { it.isNotEmpty() }
            ?: throw IOException("RELAY_INVALID_RESPONSE")
}
