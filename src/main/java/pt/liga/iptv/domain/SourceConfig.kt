/*
 * Immutable settings for one source: protocol and endpoint are required, while credentials,
 * headers, guide and fallback fields default to empty or null.
 */
package pt.liga.iptv.domain

data class SourceConfig(
    val protocol: Protocol,
    val endpoint: String,
    val username: String = "",
    val password: String = "",
    val mac: String = "",
    val headers: Map<String, String> = emptyMap(),
    val token: String = "",
    val epgUrl: String = "",
    val epgFallback: String? = null,
    val magProfile: Map<String, String>? = null,
    val playlistFallback: String? = null,
    val hideCredentialsInUi: Boolean = false
)
