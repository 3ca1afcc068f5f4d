/*
 * Wraps OkHttp so that each provider read follows redirects by hand, at most five hops, with
 * scheme, origin and credential checks. It turns HTTP statuses and IO errors into ProviderFailure
 * reasons. A per-origin cooldown map, filled from 429 and some 503 responses, makes later requests
 * to that origin fail fast until the deadline passes. Each attempt tags its request with a
 * RequestTrace, and RequestEventListener updates it, so a failure names the phase it happened in.
 * The body reaches the caller only inside consume, and the call is cancelled if the coroutine is
 * cancelled.
 */
package pt.liga.iptv.providers

import java.io.EOFException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ProtocolException
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.Dispatcher
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.buffer
import okio.source
import pt.liga.iptv.domain.ProviderFailure

/**
 * Only absolute http or https URLs with a host pass. URLs with user info are refused with
 * INVALID_CONFIG, and this check is used for both caller input and cooldown lookups.
 */
internal fun checkedUrl(value: String): HttpUrl {
    val url = value.toHttpUrlOrNull()
    if (url == null || url.scheme !in setOf("http", "https") || url.host.isBlank() ||
        url.username.isNotEmpty() || url.password.isNotEmpty()
    ) {
        throw ProviderFailure(ProviderFailure.Reason.INVALID_CONFIG)
    }
    return url
}

internal fun sameOrigin(a: HttpUrl, b: HttpUrl): Boolean =
    a.scheme == b.scheme && a.host == b.host && a.port == b.port

/**
 * Automatic redirects are off because read follows them itself. callTimeout caps each whole call
 * at 180 seconds unless a streaming read raises it.
 */
internal fun defaultClient(): OkHttpClient =
    OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(180, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

/**
 * One HTTP transport, with the provider-specific failure model closed off:
 * redirects, redirect consumption, request cancellation and the cancellation of an active
 * transfer are handled in one place.
 */
class HttpTransport(
    client: OkHttpClient = defaultClient(),
) {
    // Maps an origin key to an epoch-millisecond deadline. Entries are only raised through merge
    // with maxOf and never removed.
    private val cooldowns = ConcurrentHashMap<String, Long>()

    // A client passed in by the caller is rebuilt with redirects off and with a listener that
    // reads each call's RequestTrace tag, so the manual redirect loop and phase tracking also hold
    // for a custom client.
    val client: OkHttpClient = client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .eventListenerFactory { call ->
            RequestEventListener(call.request().tag(RequestTrace::class.java))
        }
        .build()

    /** The client used for all reads, with its own connection pool and dispatcher limits. */
    private val sourceClient: OkHttpClient = this.client.newBuilder()
        .connectionPool(ConnectionPool(14, 2, TimeUnit.MINUTES))
        .dispatcher(Dispatcher().apply { maxRequests = 32; maxRequestsPerHost = 14 })
        .build()

    private fun originKey(url: HttpUrl) = "${url.scheme}://${url.host}:${url.port}"

    // Returns zero when the origin has no deadline or it has passed. A URL that checkedUrl rejects
    // throws INVALID_CONFIG.
    fun cooldownMillis(url: String): Long =
        ((cooldowns[originKey(checkedUrl(url))] ?: 0L) - System.currentTimeMillis()).coerceAtLeast(0L)

    // Runs before every attempt, including redirect hops, so a redirect into a cooled-down origin
    // also fails. For example, 1500 ms remaining rounds up to retryAfterSeconds 2.
    private fun checkCooldown(url: HttpUrl) {
        val remaining = (cooldowns[originKey(url)] ?: 0L) - System.currentTimeMillis()
        if (remaining > 0) throw ProviderFailure(
            ProviderFailure.Reason.RATE_LIMIT,
            httpCode = 429,
            transportPhase = "limite-pedidos",
            retryAfterSeconds = (remaining + 999) / 1000,
        )
    }

    // Retry-After is read first as delta seconds, then as an RFC 1123 date, and otherwise 60
    // seconds is assumed. A 503 keeps reason HTTP; only 429 becomes RATE_LIMIT.
    private fun limited(response: Response, target: HttpUrl): ProviderFailure {
        val now = System.currentTimeMillis()
        val raw = response.header("Retry-After")?.trim()
        // The bound keeps it * 1000 + now from overflowing Long. Negative or huge values fall
        // through to the date parse.
        val delta = raw?.toLongOrNull()?.takeIf { it >= 0 && it < (Long.MAX_VALUE - now) / 1000 }
        val requested = delta?.let { it * 1000 + now }
            ?: runCatching {
                java.time.ZonedDateTime.parse(raw, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
            }.getOrElse { now + 60_000L }
        // A past date or "Retry-After: 0" still yields a one-second cooldown.
        val until = maxOf(now + 1_000, requested)
        val origin = originKey(target)
        // When responses race, the later deadline wins, so a short Retry-After never shortens an
        // existing cooldown. For example, an existing 30 s deadline plus "Retry-After: 5" still
        // reports 30 seconds.
        val effective = cooldowns.merge(origin, until) { previous, incoming -> maxOf(previous, incoming) }!!
        return ProviderFailure(
            if (response.code == 429) ProviderFailure.Reason.RATE_LIMIT else ProviderFailure.Reason.HTTP,
            httpCode = response.code,
            transportPhase = "http-limite",
            retryAfterSeconds = (effective - now + 999) / 1000,
        )
    }

    /** Body is available only inside [consume]; the call is cancelled with the coroutine. */
    @OptIn(InternalCoroutinesApi::class)
    suspend fun <T> read(
        url: String,
        headers: Map<String, String> = emptyMap(),
        portalOnly: Boolean = false,
        cookieJar: CookieJar = CookieJar.NO_COOKIES,
        streaming: Boolean = false,
        metrics: TransferMetrics? = null,
        method: String = "GET",
        /** The caller asked for a gzip body itself, so OkHttp leaves it compressed: it is inflated here. */
        compressed: Boolean = false,
        /** Lets a redirect leave https for http (playlist hosts often hand over to a plain CDN). */
        allowHttp: Boolean = false,
        consume: suspend (Response) -> T,
    ): T {
        // The first URL stays as origin for the portalOnly rule, while target moves with each hop.
        val origin = checkedUrl(url)
        var target = origin
        var activeHeaders = headers
        // The first request plus up to five redirects. A sixth redirect, on attempt 5, fails as
        // REDIRECT.
        for (attempt in 0..5) {
            checkCooldown(target)
            val trace = RequestTrace(metrics)
            metrics?.request()
            // The trace tag lets the per-call listener write phases into this same object, which
            // networkFailure reads later.
            val builder = Request.Builder().url(target).method(method, null).tag(RequestTrace::class.java, trace)
            try {
                // header() throws IllegalArgumentException for illegal names or values, and the
                // catch below turns that into INVALID_CONFIG.
                activeHeaders.forEach { (name, value) -> builder.header(name, value) }
                // Jar cookies whose names already appear in the explicit Cookie header are
                // dropped, and the rest are appended. For example, explicit "a=1" with jar cookies
                // a=2 and b=3 gives "a=1; b=3".
                val explicit = builder.build().header("Cookie").orEmpty()
                val explicitNames = explicit.split(';').map { it.substringBefore('=').trim() }.toSet()
                val jarCookies = cookieJar.loadForRequest(target).filterNot { it.name in explicitNames }
                if (jarCookies.isNotEmpty()) {
                    builder.header(
                        "Cookie",
                        (listOf(explicit).filter(String::isNotEmpty) + jarCookies.map { "${it.name}=${it.value}" })
                            .joinToString("; "),
                    )
                }
            } catch (_: IllegalArgumentException) {
                throw ProviderFailure(ProviderFailure.Reason.INVALID_CONFIG)
            }
            val call = sourceClient.newCall(builder.build())
            // Streaming reads replace the client's call timeout with 15 minutes.
            if (streaming) call.timeout().timeout(15, TimeUnit.MINUTES)
            val response = try {
                call.await()
            } catch (error: IOException) {
                // If the coroutine was cancelled, this throws CancellationException, so an
                // IOException caused by cancellation is not reported as a network failure.
                coroutineContext.ensureActive()
                throw networkFailure(error, trace)
            }
            // After await resumes, its cancellation hook no longer fires, so this Job listener
            // cancels the call if the coroutine is cancelled while the body is read. It is
            // disposed in finally after each attempt.
            val cancellation = coroutineContext[Job]?.invokeOnCompletion(onCancelling = true) { error ->
                if (error != null) call.cancel()
            }
            try {
                // use is inline, so the return below leaves read directly with the consumed
                // result. A redirect response is closed before the next hop.
                val redirectedUrl = response.use { current ->
                    metrics?.headers(current.code)
                    // Cookies are saved from every response, redirects included, so a cookie set
                    // during a redirect is sent on the next hop.
                    cookieJar.saveFromResponse(target, Cookie.parseAll(target, current.headers))
                    if (current.code !in setOf(301, 302, 303, 307, 308)) {
                        // A 429 always becomes a cooldown failure. A 503 does too when it carries
                        // Retry-After or the read is portalOnly.
                        if (current.code == 429 || (current.code == 503 && (current.header("Retry-After") != null || portalOnly))) throw limited(current, target)
                        if (!current.isSuccessful) {
                            // For a non-streaming refusal, up to 2048 body bytes are peeked
                            // without consuming the body, to tell IN_USE apart from AUTH or HTTP.
                            // Any error while peeking counts as no match.
                            val legacySessionRefusal = current.code in setOf(401, 403, 409, 423, 429, 503) && !streaming &&
                                runCatching {
                                    val body = current.peekBody(2_048).string()
                                    InUseDetection.isSessionRefusal(current.code, body) ||
                                        InUseDetection.isSessionRefusalJson(current.code, body)
                                }.getOrDefault(false)
                            throw ProviderFailure(
                                when {
                                    legacySessionRefusal -> ProviderFailure.Reason.IN_USE
                                    current.code in setOf(401, 403) -> ProviderFailure.Reason.AUTH
                                    else -> ProviderFailure.Reason.HTTP
                                },
                                current.code,
                                transportPhase = if (attempt == 0) "http-inicial" else "http-redirect",
                            )
                        }
                        // From here, a timeout or IO error is attributed to the body phase.
                        trace.phase = "corpo"
                        return try {
                            // Byte counting applies only to non-streaming reads that have metrics.
                            val measured = if (metrics != null && !streaming) current.newBuilder()
                                .body(current.body!!.measured(metrics)).build() else current
                            // The inflated body reports content length -1 because its size is
                            // unknown. uncompressed() passes a non-gzip body through unchanged.
                            val observed = if (compressed) measured.newBuilder()
                                .body(measured.body!!.byteStream().uncompressed().source().buffer().asResponseBody(measured.body!!.contentType(), -1L))
                                .build() else measured
                            // use closes the wrapped body after consume, even when consume throws.
                            observed.use { consume(it) }
                        } catch (error: ProviderFailure) {
                            // Already classified failures pass through unchanged.
                            throw error
                        } catch (error: IOException) {
                            // IO errors while reading the body go through the same cancellation
                            // check and mapping as connect errors.
                            coroutineContext.ensureActive()
                            throw networkFailure(error, trace)
                        }
                    }
                    // A relative Location resolves against the current URL. A missing or
                    // unresolvable one gives null and fails as REDIRECT.
                    val next = current.header("Location")?.let(target::resolve)
                    // A hop is refused if it carries credentials, if it would be the sixth, if it
                    // goes from https to http without allowHttp, or if it leaves the first origin
                    // when portalOnly is set.
                    if (next == null || next.username.isNotEmpty() || next.password.isNotEmpty() ||
                        attempt == 5 ||
                        (!allowHttp && target.isHttps && !next.isHttps) ||
                        (portalOnly && !sameOrigin(origin, next))
                    ) throw ProviderFailure(ProviderFailure.Reason.REDIRECT)
                    next
                }
                // Caller headers are dropped on the first cross-origin hop and stay dropped even
                // if a later hop returns to that origin. Jar cookies are still loaded for each
                // target.
                if (!sameOrigin(target, redirectedUrl)) activeHeaders = emptyMap()
                metrics?.redirect()
                target = redirectedUrl
            } finally {
                cancellation?.dispose()
            }
        }
        throw ProviderFailure(ProviderFailure.Reason.REDIRECT)
    }

    // SocketTimeoutException extends InterruptedIOException, so it must be tested first. A stall
    // reports "inactividade-" plus the phase, while the call deadline reports "prazo-total".
    private fun networkFailure(error: IOException, trace: RequestTrace): ProviderFailure {
        trace.metrics?.failed(
            when (error) {
                is SocketTimeoutException -> "inactividade-${trace.phase}"
                is InterruptedIOException -> "prazo-total"
                else -> ""
            },
        )
        return when {
        error is SocketTimeoutException -> ProviderFailure(ProviderFailure.Reason.TIMEOUT, transportPhase = trace.phase)
        error is InterruptedIOException -> ProviderFailure(ProviderFailure.Reason.TIMEOUT, transportPhase = trace.phase)
        // DNS and TLS errors report a fixed phase instead of the trace's phase.
        error is UnknownHostException -> ProviderFailure(ProviderFailure.Reason.NETWORK, transportPhase = "dns")
        error is SSLException -> ProviderFailure(ProviderFailure.Reason.NETWORK, transportPhase = "tls")
        // Truncated or malformed transfers are kept apart from general network loss.
        error is ProtocolException || error is EOFException ->
            ProviderFailure(ProviderFailure.Reason.TRANSFER_INTERRUPTED, transportPhase = trace.phase)
        else -> ProviderFailure(ProviderFailure.Reason.NETWORK, transportPhase = trace.phase)
        }
    }

    // Bridges OkHttp's enqueue to a suspend call, and cancelling the coroutine cancels the call. A
    // response that arrives after cancellation is closed by resume's onCancellation handler.
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                continuation.resume(response) { response.close() }
            }

            override fun onFailure(call: Call, error: IOException) {
                continuation.resumeWithException(error)
            }
        })
    }
}

/**
 * Feeds the phases of one call into its [RequestTrace] and, when the trace carries them, its
 * [TransferMetrics].
 */
internal class RequestEventListener(private val trace: RequestTrace?) : EventListener() {
    /**
     * Calls that carry no trace tag are ignored.
     */
    private fun phase(value: String) {
        trace?.phase = value
        trace?.metrics?.phase(value)
    }

    override fun dnsStart(call: Call, domainName: String) = phase("dns")

    /**
     * After DNS, and again after TLS, the phase falls back to "ligacao" until the next event.
     */
    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) = phase("ligacao")

    /**
     * No metrics phase is reported here. Metrics instead counts a connection, and reused pooled
     * connections do not pass through connectStart.
     */
    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        trace?.phase = "tcp"
        trace?.metrics?.connection()
    }

    override fun secureConnectStart(call: Call) = phase("tls")

    override fun secureConnectEnd(call: Call, handshake: Handshake?) = phase("ligacao")

    override fun requestHeadersStart(call: Call) {
        trace?.phase = "headers"
        trace?.metrics?.requestHeaders()
    }

    /**
     * Only the trace changes here, so a read timeout before headers arrive reports
     * "inactividade-primeiro-byte".
     */
    override fun responseHeadersStart(call: Call) {
        trace?.phase = "primeiro-byte"
    }
}

/** Counts the bytes of this body into [metrics] as they are read, and finishes them at the end. */
internal fun ResponseBody.measured(metrics: TransferMetrics): ResponseBody {
    // Each positive read adds its byte count to metrics. End of stream (-1) calls finish instead.
    val counted = object : ForwardingSource(source()) {
        override fun read(sink: Buffer, byteCount: Long): Long {
            val read = super.read(sink, byteCount)
            if (read < 0) metrics.finish() else metrics.received(read.toInt())
            return read
        }
    }
    // The wrapper keeps the original content type and length.
    return counted.buffer().asResponseBody(contentType(), contentLength())
}
