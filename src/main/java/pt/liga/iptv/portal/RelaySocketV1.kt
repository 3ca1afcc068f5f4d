package pt.liga.iptv.portal

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeout
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Socket of one relay session. The room is named by the hash of the session code, so the relay never
 * sees the code itself; it only forwards the frames of the sender and the receiver.
 */
class RelaySocketV1(
    origin: String,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .pingInterval(15, TimeUnit.SECONDS)
        .build(),
) {
    private val base = origin.toHttpUrl().also {
        require(it.scheme == "https" && it.encodedPath == "/" && it.query == null && it.fragment == null && it.username.isEmpty() && it.password.isEmpty())
    }
    private var socket: WebSocket? = null
    val events = Channel<JsonObject>(capacity = 64)
    private val ready = CompletableDeferred<Unit>()
    private val once = AtomicBoolean(false)
    private val gson = Gson()

    /**
     * Joins the room as "sender" or "receiver". The receiver announces its device and encryption key
     * id, which the relay hands to the sender as the recipient.
     */
    suspend fun connect(code: String, role: String, device: PortalRegistrationV1? = null, keyId: String? = null) {
        require(role == "sender" || role == "receiver")
        require((role == "receiver") == (device != null && keyId != null))
        val room = RelaySessionCodeV1.roomHash(code)
        check(once.compareAndSet(false, true))
        val request = Request.Builder()
            .url(base.newBuilder().addPathSegments("v1/relay/$room").addQueryParameter("role", role).build())
            .header("Cache-Control", "no-store")
            .build()
        socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { ready.complete(Unit) }
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (text.length > 300_000) { events.close(IOException("RELAY_FRAME_LIMIT")); webSocket.close(1009, "Frame too large"); return }
                val value = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
                val type = value?.get("type")
                if (value == null || type == null || !type.isJsonPrimitive || !type.asJsonPrimitive.isString || events.trySend(value).isFailure) {
                    events.close(IOException("RELAY_INVALID_RESPONSE")); webSocket.close(1008, "Invalid frame")
                }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { val e = IOException("RELAY_CONNECTION_FAILED"); ready.completeExceptionally(e); events.close(e) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, "Finished") }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { events.close() }
        })
        try { withTimeout(20_000) { ready.await() } } catch (e: Exception) { close(); throw IOException("RELAY_CONNECTION_FAILED") }
        if (device != null) {
            check(send(mapOf("type" to "recipient", "deviceId" to device.deviceId, "encryptionKey" to device.encryptionKey, "keyId" to keyId))) {
                "RELAY_CONNECTION_FAILED"
            }
        }
    }

    fun send(message: Any): Boolean = socket?.send(gson.toJson(message)) == true

    fun close() { socket?.close(1000, "Session closed"); events.close() }
}
