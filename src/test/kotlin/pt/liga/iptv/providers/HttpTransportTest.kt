package pt.liga.iptv.providers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import pt.liga.iptv.domain.ProviderFailure

class HttpTransportTest {
    private val hits = AtomicInteger()
    private val seen = mutableMapOf<String, String?>()
    private val other = server { exchange -> seen[exchange.requestURI.path] = exchange.requestHeaders.getFirst("X-Token"); reply(exchange, 200, "outro") }
    private val main = server { exchange ->
        hits.incrementAndGet()
        when (exchange.requestURI.path) {
            "/salto" -> redirect(exchange, "http://127.0.0.1:${other.address.port}/destino")
            "/salto-credenciais" -> redirect(exchange, "http://a:b@127.0.0.1:${other.address.port}/destino")
            "/limite" -> { exchange.responseHeaders.add("Retry-After", "5"); reply(exchange, 429, "") }
            "/recusa" -> reply(exchange, 401, "")
            "/recusa-plano" -> reply(exchange, 401, "Subscribe for unlimited connections")
            "/ocupado" -> reply(exchange, 403, "Maximum connections reached for this line")
            "/avaria" -> reply(exchange, 500, "")
            "/gzip" -> {
                exchange.responseHeaders.add("Content-Encoding", "gzip")
                reply(exchange, 200, ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write("<tv/>".toByteArray()) } }.toByteArray())
            }
            else -> reply(exchange, 200, "corpo de dez")
        }
    }
    private val http = HttpTransport()
    private val base = "http://127.0.0.1:${main.address.port}"

    private fun server(handler: (HttpExchange) -> Unit) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> exchange.use(handler) }
        start()
    }

    private fun reply(exchange: HttpExchange, code: Int, body: String) = reply(exchange, code, body.toByteArray())

    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun redirect(exchange: HttpExchange, location: String) {
        exchange.responseHeaders.add("Location", location)
        reply(exchange, 302, "")
    }

    private fun read(path: String, headers: Map<String, String> = emptyMap(), portalOnly: Boolean = false) =
        runBlocking { http.read("$base$path", headers, portalOnly) { it.body!!.string() } }

    private fun failure(path: String, portalOnly: Boolean = false) =
        runCatching { read(path, portalOnly = portalOnly) }.exceptionOrNull() as ProviderFailure

    @After
    fun stop() {
        main.stop(0)
        other.stop(0)
    }

    @Test
    fun redirectsKeepCallerHeadersAtHomeAndRefuseUnsafeHops() {
        assertEquals("outro", read("/salto", mapOf("X-Token" to "segredo")))
        // The caller's headers never follow a hop to another origin.
        assertNull(seen.getValue("/destino"))
        assertEquals(ProviderFailure.Reason.REDIRECT, failure("/salto", portalOnly = true).reason)
        assertEquals(ProviderFailure.Reason.REDIRECT, failure("/salto-credenciais").reason)
    }

    @Test
    fun refusalsAreClassifiedAndRetryAfterHoldsTheOrigin() {
        assertEquals(ProviderFailure.Reason.AUTH, failure("/recusa").reason)
        // "unlimited" is not a limit of connections.
        assertEquals(ProviderFailure.Reason.AUTH, failure("/recusa-plano").reason)
        assertEquals(ProviderFailure.Reason.IN_USE, failure("/ocupado").reason)
        assertEquals(ProviderFailure.Reason.HTTP to 500, failure("/avaria").let { it.reason to it.httpCode })
        val limited = failure("/limite")
        assertEquals(ProviderFailure.Reason.RATE_LIMIT to 5L, limited.reason to limited.retryAfterSeconds)
        // While the cooldown lasts, the origin is not asked again.
        val before = hits.get()
        assertEquals(ProviderFailure.Reason.RATE_LIMIT, failure("/qualquer").reason)
        assertEquals(before, hits.get())
    }

    @Test
    fun bodiesAreCountedOnceAndARequestedGzipBodyIsInflated() {
        val metrics = TransferMetrics()
        runBlocking { http.read("$base/", metrics = metrics) { it.body!!.string() } }
        assertEquals(12L to 200, metrics.bytes to metrics.httpCode)
        val guide = runBlocking { http.read("$base/gzip", mapOf("Accept-Encoding" to "gzip"), compressed = true) { it.body!!.string() } }
        assertEquals("<tv/>", guide)
    }
}
