package pt.liga.iptv.providers

import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import pt.liga.iptv.domain.ProviderFailure

internal fun checkedUrl(value: String): HttpUrl {
    val url = value.toHttpUrlOrNull()
    // Rejects non-HTTP schemes, a blank host and credentials embedded in the URL.
    if (url == null || url.scheme !in setOf("http", "https") || url.host.isBlank() ||
        url.username.isNotEmpty() || url.password.isNotEmpty()
    ) {
        throw ProviderFailure(ProviderFailure.Reason.INVALID_CONFIG)
    }
    return url
}

internal fun HttpUrl.sameOrigin(other: HttpUrl): Boolean =
    scheme == other.scheme && host == other.host && port == other.port

/**
 * Redirects are not followed; a 3xx reaches the caller as is. callTimeout bounds the whole call,
 * body included.
 */
internal fun defaultClient(): OkHttpClient =
    OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(180, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
