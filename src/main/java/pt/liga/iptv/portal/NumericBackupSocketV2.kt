/*
 * Opens a single WebSocket to the origin's v2/live/<normalized id> path and passes each accepted
 * JSON object frame to events. send returns false until connect has run. Oversized frames,
 * non-object JSON, a missing or non-string "type", or a full channel close both the channel, with
 * an IOException, and the socket.
 */
package pt.liga.iptv.portal

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import pt.liga.iptv.backup.LigaNumericDeviceIdV2

/** The origin must be a bare https URL; path, query, fragment and userinfo are rejected. */
class NumericBackupSocketV2(
    origin: String,
    private val http: OkHttpClient = OkHttpClient(),
) {
    private val base = origin.toHttpUrl().also {
        require(it.scheme == "https" && it.encodedPath == "/" && it.query == null && it.fragment == null && it.username.isEmpty() && it.password.isEmpty())
    }
    private var socket: WebSocket? = null
    /**
     * Holds up to 64 frames; when it is full, trySend fails and the stream is closed instead of
     * waiting.
     */
    val events = Channel<JsonObject>(capacity = 64)
    private val ready = CompletableDeferred<Unit>()
    private val once = AtomicBoolean(false)
    private val gson = Gson()

    /** Bounded frames with a string "type" only. Any other input closes the stream. */
    suspend fun connect(targetId: String, headers: Map<String, String>) {
        val id = LigaNumericDeviceIdV2.normalize(targetId)
        // A second call throws IllegalStateException, even after a failed attempt, because the
        // flag is never reset.
        check(once.compareAndSet(false, true))
        require(headers.keys.containsAll(listOf("X-Liga-Device", "X-Liga-Challenge", "X-Liga-Signature")))
        // Caller headers are applied after Cache-Control and can replace it, since header()
        // overwrites.
        val req = Request.Builder().url(base.newBuilder().addPathSegments("v2/live/$id").build())
            .header("Cache-Control", "no-store").apply { headers.forEach { (k,v)->header(k,v) } }.build()
        socket = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { ready.complete(Unit) }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Length counts UTF-16 chars, so the limit is on characters, not bytes; 1009 is
                // the message-too-big close code.
                if (text.length > 15_000) { events.close(IOException("TRANSFER_FRAME_LIMIT")); webSocket.close(1009,"Frame too large"); return }
                val v = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
                val type = v?.get("type")
                if (v == null || type == null || !type.isJsonPrimitive || !type.asJsonPrimitive.isString || events.trySend(v).isFailure) {
                    events.close(IOException("TRANSFER_INVALID_FRAME")); webSocket.close(1008,"Invalid frame")
                }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { val e=IOException("TRANSFER_CONNECTION_FAILED"); ready.completeExceptionally(e); events.close(e) }
            // Answers a peer close with 1000; events closes only once onClosed follows.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000,"Finished") }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { events.close() }
        })
        // On timeout or onFailure the socket is closed, and any cause becomes one generic
        // IOException.
        try { withTimeout(20_000) { ready.await() } } catch (e: Exception) { close(); throw IOException("TRANSFER_CONNECTION_FAILED") }
    }
    /**
     * Throws IllegalArgumentException if the JSON exceeds 15,000 characters; false means there is
     * no socket or the send was refused.
     */
    fun send(message: Any): Boolean { val s=gson.toJson(message); require(s.length<=15_000); return socket?.send(s) == true }
    fun close() { socket?.close(1000, "Session closed"); events.close() }
}
