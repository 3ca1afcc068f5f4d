// Stand-in for a user's IPTV panel: a small HTTP server on 127.0.0.1 serving a Stalker portal, an
// Xtream Codes panel, M3U/XMLTV files and tiny streams, all from stubs/panel-data.json. Not part
// of the app; started by the tests and by main() (README).
package pt.liga.iptv.stubs.panel

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream

class IptvPanel(val data: PanelData = PanelData.load(), port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val random = SecureRandom()
    internal val gson = GsonBuilder().disableHtmlEscaping().create()

    /** Portal tokens (handshake) to the MAC they were issued for. */
    internal val tokens = ConcurrentHashMap<String, String>()

    /** Play tokens (create_link) to the stream path they open. */
    internal val playTokens = ConcurrentHashMap<String, String>()

    /** Every request's path and headers, in arrival order, for a test to see what a client asked. */
    val requests = java.util.concurrent.ConcurrentLinkedQueue<Pair<String, com.sun.net.httpserver.Headers>>()

    private val stalker = StalkerPortal(this)
    private val xtream = XtreamPanel(this)
    private val media = PanelMedia(this)

    val port: Int get() = server.address.port
    val origin: String get() = "http://127.0.0.1:$port"

    init {
        // At most four requests run at once, so a fifth waits while four slow responses are still
        // open.
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { exchange ->
            try {
                route(exchange)
            } catch (error: Exception) {
                // A handler error becomes a 500 carrying its message. If headers were already
                // sent, this send throws again, and the exchange is only closed.
                send(exchange, 500, "text/plain", (error.message ?: "erro").toByteArray())
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val query = query(exchange)
        requests += path to exchange.requestHeaders
        when {
            path.endsWith("/server/load.php") || path.endsWith("/portal.php") -> stalker.handle(exchange, query)
            path == "/player_api.php" -> xtream.api(exchange, query)
            path == "/xmltv.php" -> xtream.xmltv(exchange, query)
            path == "/get.php" -> xtream.playlist(exchange, query)
            path == "/playlist.m3u" -> send(exchange, 200, "audio/x-mpegurl", media.playlist(null).toByteArray())
            path == "/epg.xml" -> send(exchange, 200, "text/xml; charset=utf-8", media.xmltv().toByteArray())
            path == "/epg.xml.gz" -> send(exchange, 200, "application/gzip", gzip(media.xmltv().toByteArray()))
            path.startsWith("/logos/") || path.startsWith("/posters/") -> media.artwork(exchange, path)
            path.startsWith("/stream/") -> media.stalkerStream(exchange, path, query)
            path.startsWith("/hls/") -> media.stream(exchange, path)
            path.startsWith("/live/") || path.startsWith("/movie/") || path.startsWith("/series/") ||
                path.startsWith("/streaming/") || path.startsWith("/timeshift/") -> xtream.stream(exchange, path, query)
            else -> send(exchange, 404, "text/plain", "não encontrado".toByteArray())
        }
    }

    internal fun token(): String = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    /**
     * A repeated key keeps its last value, and a key without = gets an empty value.
     */
    internal fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    internal fun json(exchange: HttpExchange, value: Any?, code: Int = 200) =
        send(exchange, code, "application/json; charset=utf-8", gson.toJson(value).toByteArray())

    internal fun send(exchange: HttpExchange, code: Int, type: String, body: ByteArray, headers: Map<String, String> = emptyMap()) {
        exchange.responseHeaders.add("Content-Type", type)
        headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        if (exchange.requestMethod == "HEAD") {
            exchange.sendResponseHeaders(code, -1)
            return
        }
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    internal fun gzip(bytes: ByteArray): ByteArray =
        ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()

    override fun close() {
        server.stop(0)
        (server.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
    }
}

/** `main [port] [data file]`: serves the panel until the process is stopped. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8089
    val data = PanelData.load(File(args.getOrNull(1) ?: "stubs/panel-data.json"))
    val panel = IptvPanel(data, port)
    val stalker = data.stalker.devices.first()
    val xtream = data.xtream.accounts.first()
    println("Painel IPTV (stand-in) em ${panel.origin}")
    println("  Stalker: ${panel.origin}/c/  MAC ${stalker.mac}")
    println("  Xtream:  ${panel.origin}  utilizador ${xtream.username}  palavra-passe ${xtream.password}")
    println("  M3U:     ${panel.origin}/playlist.m3u  (guia ${panel.origin}/epg.xml)")
}
