/*
 * An OkHttp cookie jar bound to one origin: responses and requests whose URL fails sameOrigin
 * against it neither store nor receive cookies. Both methods are synchronized, so they never touch
 * the shared list at the same time.
 */
package pt.liga.iptv.providers

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import pt.liga.iptv.domain.ProviderFailure

/** Keeps cookies from a single origin and sends them only back to that origin. */
class PortalCookies(private val origin: HttpUrl) : CookieJar {
    private val values = mutableListOf<Cookie>()
    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (!sameOrigin(origin, url)) return
        values.removeAll { it.expiresAt <= System.currentTimeMillis() }
        cookies.forEach { cookie ->
            values.removeAll { it.name == cookie.name && it.path == cookie.path && it.domain == cookie.domain }
            // A replacement that has already expired only removes the old entry, which is how a
            // server deletes a cookie.
            if (cookie.expiresAt > System.currentTimeMillis()) values += cookie
        }
        // Past 64 stored cookies, the whole jar is emptied before the failure is thrown, so later
        // requests carry no cookies.
        if (values.size > 64) { values.clear(); throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "cookies") }
    }
    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> = if (!sameOrigin(origin, url)) emptyList()
        else values.filter { it.expiresAt > System.currentTimeMillis() && it.matches(url) }
}
