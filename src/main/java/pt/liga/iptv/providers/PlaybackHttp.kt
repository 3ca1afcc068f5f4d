/*
 * Builds a playback OkHttpClient from a lazily created shared base, with no call timeout and no
 * cookies, and with redirects followed. A network interceptor runs on every hop. It refuses a move
 * from HTTPS to plain HTTP. Once the host leaves the starting origin, it strips the request's own
 * headers together with Authorization, Cookie and X-User-Agent. It turns recognised session
 * refusals into InUseException after calling onInUse.
 */
package pt.liga.iptv.providers

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.CookieJar
import okhttp3.EventListener
import okhttp3.OkHttpClient

import pt.liga.iptv.domain.PlaybackRequest

private val playbackBase: OkHttpClient by lazy { HttpTransport().client }

/** Cria um cliente de reprodução a partir de [base], sem cookies e sem limite de tempo total da chamada. */
fun playbackHttp(
    request: PlaybackRequest, listener: EventListener = EventListener.NONE,
    base: OkHttpClient = playbackBase, onInUse: () -> Unit = {},
): OkHttpClient {
    // Parsed once, so every redirect hop is compared against the original URL rather than the
    // previous hop.
    val origin = checkedUrl(request.url)
    return base.newBuilder()
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .cookieJar(CookieJar.NO_COOKIES)
        .eventListener(listener)
        .followRedirects(true)
        .followSslRedirects(true)
        // Headers privados ficam presos ao host inicial.
        .addNetworkInterceptor { chain ->
            val target = chain.request().url
            if (origin.isHttps && !target.isHttps) throw IOException("Redireccionamento de reprodução recusado.")
            val outgoing = chain.request().newBuilder()
            if (!sameOrigin(origin, target)) {
                for (name in request.headers.keys) outgoing.removeHeader(name)
                outgoing.removeHeader("Authorization").removeHeader("Cookie").removeHeader("X-User-Agent")
            }
            val response = chain.proceed(outgoing.build())
            // Only these statuses are inspected; peekBody reads at most 2048 bytes without
            // consuming the body, so a response that is not a refusal still reaches the caller
            // intact.
            if (response.code in setOf(401, 403, 409, 423, 429, 503)) {
                // Any failure while peeking or matching counts as not a refusal.
                val refusal = runCatching {
                    val body = response.peekBody(2048).string()
                    InUseDetection.isSessionRefusal(response.code, body) ||
                        InUseDetection.isSessionRefusalJson(response.code, body)
                }.getOrDefault(false)
                if (refusal) {
                    onInUse()
                    response.close()
                    throw InUseException()
                }
            }
            response
        }
        .build()
}
