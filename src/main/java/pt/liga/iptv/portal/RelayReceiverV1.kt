/*
 * Receives an encrypted source-list delivery over a relay socket, decrypts it locally into a
 * preview, and imports it only when accept is called. start connects with this device's
 * registration and key id, then launches a reader coroutine in the given scope that turns relay
 * events into updates of a StateFlow the UI observes. accept and reject take the pending preview,
 * send an ack carrying its delivery id, and wait for the reader to report the relay's confirmation
 * through the shared acknowledged deferred. stop tears everything down and resets the state, after
 * which start can run again.
 */
package pt.liga.iptv.portal

import com.google.gson.JsonObject
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import pt.liga.iptv.backup.SourceTransferApplyModeV1

class RelayReceiverV1(
    private val origin: String,
    private val keys: PortalDeviceKeyStore,
    private val importer: PortalSourceImporterV1,
    private val scope: CoroutineScope
) {
    /**
     * Every transition either replaces this value or copies it, so observers always see a complete
     * state.
     */
    private val mutable = MutableStateFlow(RelayReceiveStateV1())
    val state: StateFlow<RelayReceiveStateV1> = mutable
    /**
     * A non-null socket marks a started session, and start refuses to run a second time while it
     * is set.
     */
    private var socket: RelaySocketV1? = null
    private var reader: Job? = null
    /**
     * Only one ack can be awaited at a time, because each ack call replaces this deferred.
     */
    private var acknowledged: CompletableDeferred<Boolean>? = null

    suspend fun start() {
        if (socket != null) error("RELAY_ALREADY_STARTED")
        val device = withContext(Dispatchers.IO) { keys.prepareRegistration() }
        val keyId = withContext(Dispatchers.IO) { keys.encryptionKeyId() }
        // The session code is derived from the key id and published in the state so the user can
        // share it.
        val code = RelaySessionCodeV1.create(keyId)
        val connection = RelaySocketV1(origin)
        // Assigned before connect so a concurrent start fails, and cleared on failure so start can
        // be retried.
        socket = connection
        mutable.value = RelayReceiveStateV1(
            code = code,
            status = "A abrir sessão temporária na Cloudflare..."
        )
        try {
            connection.connect(code, "receiver", device, keyId)
        } catch (_: Exception) {
            socket = null
            mutable.value = RelayReceiveStateV1(
                status = "Não foi possível abrir a recepção."
            )
            // The underlying exception is dropped, so callers see only this code.
            throw IOException("RELAY_CONNECTION_FAILED")
        }
        // The reader runs in the caller's scope and outlives start, which returns as soon as the
        // connection opens.
        reader = scope.launch {
            try {
                for (event in connection.events) {
                    // Event types not listed here are ignored.
                    when (event.get("type")?.asString) {
                        "listening" -> mutable.value = mutable.value.copy(
                            status = "À espera do remetente. Este código só vale para esta sessão.",
                            connected = true
                        )
                        "delivery" -> {
                            // A missing field throws RELAY_INVALID_DELIVERY, which ends the reader
                            // through the generic catch below.
                            val encrypted = PortalApiClient.EncryptedDelivery(
                                event.required("deliveryId"),
                                event.required("keyId"),
                                event.required("wrappedKey"),
                                event.required("iv"),
                                event.required("ciphertext")
                            )
                            // Decryption happens on this device, and the result stays pending
                            // until accept or reject is called.
                            val preview = withContext(Dispatchers.IO) {
                                importer.prepare(keys, encrypted)
                            }
                            mutable.value = mutable.value.copy(
                                pending = preview,
                                status = "Listas recebidas e descifradas localmente. Confirma para importar."
                            )
                        }
                        "ack_confirmed" -> {
                            val status = event.get("status")?.asString
                            // A status of applied or rejected counts as confirmed, and anything
                            // else completes false. This is a no-op when no ack is waiting.
                            acknowledged?.complete(
                                status == "applied" || status == "rejected"
                            )
                        }
                        "peer_left", "closed" -> mutable.value = mutable.value.copy(
                            connected = false,
                            status = if (mutable.value.pending == null) {
                                "Sessão terminada. Nenhuma lista foi importada automaticamente."
                            } else {
                                "Ligação terminada. Inicia nova sessão para repetir o envio."
                            }
                        )
                        "error" -> throw IOException("RELAY_REMOTE_ERROR")
                    }
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so stop's reset state is not overwritten by the error
                // status.
                throw cancelled
            } catch (_: Exception) {
                mutable.value = mutable.value.copy(
                    connected = false,
                    status = "Erro na recepção. Gera um novo código e tenta novamente."
                )
            } finally {
                // Releases an ack that is still waiting, so it returns false without running out
                // its timeout.
                acknowledged?.complete(false)
                connection.close()
            }
        }
    }

    suspend fun accept(): PortalAppliedReceiptV1 {
        val pending = mutable.value.pending
            ?: throw IOException("RELAY_NO_PENDING_DELIVERY")
        // Throws IllegalStateException when the session has ended, before anything is imported.
        check(mutable.value.connected) { "A ligação já terminou." }
        // The import runs before the ack, so if confirmation fails the lists stay saved and the
        // receipt reports remoteConfirmed as false.
        val applied = importer.applyAfterConsent(
            pending.payload,
            true,
            SourceTransferApplyModeV1.ADD_OR_UPDATE
        )
        val remoteConfirmed = ack("applied", pending.deliveryId)
        mutable.value = mutable.value.copy(
            pending = null,
            status = if (remoteConfirmed) {
                "Importação local confirmada pelo relay."
            } else {
                "Listas guardadas localmente; confirmação remota não verificada."
            }
        )
        return PortalAppliedReceiptV1(applied, remoteConfirmed)
    }

    suspend fun reject(): Boolean {
        val pending = mutable.value.pending ?: return false
        // When disconnected, no ack is sent and the delivery is only dropped locally.
        val remoteConfirmed = if (mutable.value.connected) {
            ack("rejected", pending.deliveryId)
        } else {
            false
        }
        mutable.value = mutable.value.copy(
            pending = null,
            status = if (remoteConfirmed) {
                "Entrega rejeitada e confirmada."
            } else {
                "Entrega recusada localmente; relay sem confirmação."
            }
        )
        return remoteConfirmed
    }

    fun stop() {
        // Completing the deferred first wakes a waiting ack with false before the reader is
        // cancelled.
        acknowledged?.complete(false)
        reader?.cancel()
        socket?.close()
        socket = null
        mutable.value = RelayReceiveStateV1()
    }

    private suspend fun ack(status: String, forwardId: String): Boolean {
        val response = CompletableDeferred<Boolean>()
        acknowledged = response
        val sent = socket?.send(
            mapOf(
                "type" to "ack",
                "deliveryId" to forwardId,
                "status" to status
            )
        ) == true
        if (!sent) return false
        // Waits up to 4,000 ms. A timeout yields null, which compares as false.
        return withTimeoutOrNull(4_000) { response.await() } == true
    }

    private fun JsonObject.required(name: String): String {
        return get(name)?.asString ?: throw IOException("RELAY_INVALID_DELIVERY")
    }
}
