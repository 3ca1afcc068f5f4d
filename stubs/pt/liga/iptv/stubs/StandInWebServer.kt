// Stand-in HTTPS and WebSocket server for the maker's identity and portal stand-ins: HTTP/1.1 over a
// TLS server socket on one of this machine's loopback addresses, port 443, with the stand-in key of
// stubs/tls/stand-in.p12 (stubs/hosts points the code's host names here, stubs/tls/truststore.p12
// makes the JVM trust it). A request may be upgraded to a WebSocket (RFC 6455, text frames).
package pt.liga.iptv.stubs

import com.google.gson.JsonObject
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import kotlin.concurrent.thread

class StandInWebServer(address: String, private val handle: (Call) -> Reply) : AutoCloseable {
    class Call(val method: String, val path: String, val headers: Map<String, String>, val body: ByteArray) {
        fun header(name: String): String? = headers[name.lowercase()]
        val text: String get() = String(body, Charsets.UTF_8)
    }

    /** A reply; with [socket] set, the request is upgraded and [socket] gets the open WebSocket. */
    class Reply(
        val status: Int,
        val body: ByteArray = ByteArray(0),
        val headers: Map<String, String> = emptyMap(),
        val socket: ((WebSocket) -> Unit)? = null,
    )

    class Failure(val status: Int, val code: String) : Exception(code)

    class WebSocket internal constructor(private val output: OutputStream) {
        @Volatile var onText: (String) -> Unit = {}
        @Volatile var onClose: () -> Unit = {}
        @Volatile private var closed = false

        fun send(text: String) = frame(0x1, text.toByteArray(Charsets.UTF_8))

        fun close() {
            if (closed) return
            runCatching { frame(0x8, byteArrayOf(0x03, 0xE8.toByte())) }
            closed = true
        }

        @Synchronized
        internal fun frame(opcode: Int, payload: ByteArray) {
            if (closed) return
            val header = ByteArrayOutputStream()
            header.write(0x80 or opcode)
            when {
                payload.size < 126 -> header.write(payload.size)
                payload.size < 65536 -> { header.write(126); header.write(payload.size shr 8); header.write(payload.size and 0xff) }
                else -> { header.write(127); for (shift in 56 downTo 0 step 8) header.write(((payload.size.toLong() shr shift) and 0xff).toInt()) }
            }
            try {
                output.write(header.toByteArray()); output.write(payload); output.flush()
            } catch (_: IOException) { closed = true }
        }
    }

    private val server: SSLServerSocket

    init {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/tls/stand-in.p12").inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        server = tls.serverSocketFactory.createServerSocket(443, 32, InetAddress.getByName(address)) as SSLServerSocket
        thread(isDaemon = true, name = "stand-in-$address") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (_: IOException) { break }
                thread(isDaemon = true, name = "stand-in-$address-call") { socket.use(::serve) }
            }
        }
    }

    private fun serve(socket: Socket) {
        val input = BufferedInputStream(socket.getInputStream())
        val output = socket.getOutputStream()
        val call = try { read(input) } catch (_: IOException) { return } ?: return
        // Only Failure becomes a JSON error reply. Any other exception from handle ends the call
        // without a reply, and socket.use closes the connection.
        val reply = try { handle(call) } catch (failure: Failure) { json(failure.status, JsonObject().apply { addProperty("error", failure.code) }) }
        val upgrade = reply.socket
        // The handshake checks only the Upgrade header. Sec-WebSocket-Version and Connection are
        // never read, whereas RFC 6455 has a server refuse a version it does not know. If the
        // handler returns a reply with socket set but the request is not an upgrade, that reply
        // goes out as an ordinary HTTP reply.
        if (upgrade != null && call.header("upgrade").equals("websocket", ignoreCase = true)) {
            val accept = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-1").digest((call.header("sec-websocket-key") + WS_GUID).toByteArray(Charsets.US_ASCII)),
            )
            output.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray(Charsets.US_ASCII))
            output.flush()
            val ws = WebSocket(output)
            upgrade(ws)
            try { frames(input, ws) } finally { ws.close(); ws.onClose() }
            return
        }
        // Every status below 400 gets the reason phrase OK and every other status gets Error, not
        // the standard phrase for its code. Each connection carries one request and then closes.
        val head = StringBuilder("HTTP/1.1 ${reply.status} ${if (reply.status < 400) "OK" else "Error"}\r\n")
        reply.headers.forEach { (name, value) -> head.append("$name: $value\r\n") }
        head.append("Content-Length: ${reply.body.size}\r\nConnection: close\r\n\r\n")
        output.write(head.toString().toByteArray(Charsets.ISO_8859_1))
        output.write(reply.body)
        output.flush()
    }

    private fun read(input: InputStream): Call? {
        val start = line(input) ?: return null
        val parts = start.split(" ")
        if (parts.size < 3) return null
        val headers = mutableMapOf<String, String>()
        while (true) {
            val header = line(input) ?: return null
            if (header.isEmpty()) break
            val colon = header.indexOf(':')
            if (colon > 0) headers[header.substring(0, colon).trim().lowercase()] = header.substring(colon + 1).trim()
        }
        // The body is read only by Content-Length. A chunked request body is therefore read as
        // empty and its bytes are left unread.
        val length = headers["content-length"]?.toInt() ?: 0
        val body = input.readNBytes(length)
        if (body.size != length) return null
        return Call(parts[0], parts[1].substringBefore('?'), headers, body)
    }

    private fun line(input: InputStream): String? {
        val bytes = ByteArrayOutputStream()
        while (true) {
            val next = input.read()
            if (next < 0) return null
            if (next == '\n'.code) return bytes.toString(Charsets.ISO_8859_1.name()).removeSuffix("\r")
            bytes.write(next)
        }
    }

    private fun frames(input: InputStream, ws: WebSocket) {
        val message = ByteArrayOutputStream()
        while (true) {
            val first = input.read()
            val second = input.read()
            if (first < 0 || second < 0) return
            val opcode = first and 0x0f
            var length = (second and 0x7f).toLong()
            if (length == 126L) length = ((input.read() shl 8) or input.read()).toLong()
            else if (length == 127L) { length = 0; repeat(8) { length = (length shl 8) or input.read().toLong() } }
            // Unmasked client frames are accepted and reserved bits are ignored, whereas RFC 6455
            // has a server close the connection on an unmasked client frame.
            val mask = if (second and 0x80 != 0) input.readNBytes(4) else null
            val payload = input.readNBytes(length.toInt())
            if (payload.size.toLong() != length) return
            if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
            // Binary frames and pongs fall through unhandled and never reach onText. A close frame
            // only ends the loop; serve's finally block then sends the server's own close frame
            // and calls onClose.
            when (opcode) {
                0x0, 0x1 -> {
                    message.write(payload)
                    if (first and 0x80 != 0) { val text = message.toString(Charsets.UTF_8.name()); message.reset(); ws.onText(text) }
                }
                0x8 -> return
                0x9 -> ws.frame(0xA, payload)
            }
        }
    }

    override fun close() = server.close()

    companion object {
        private const val WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

        fun json(status: Int, value: JsonObject, headers: Map<String, String> = emptyMap()) =
            Reply(status, value.toString().toByteArray(Charsets.UTF_8), headers + ("Content-Type" to "application/json; charset=utf-8"))
    }
}
