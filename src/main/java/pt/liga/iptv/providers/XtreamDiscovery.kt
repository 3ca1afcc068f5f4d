/*
 * Inspects an M3U source's endpoint URL, with no network access, for signs of an Xtream-style
 * panel export. candidate turns the config into an XTREAM source when the last path segment names
 * an export script and exactly one username and one password appear in the query; signals reports
 * that evidence as separate flags. Non-M3U sources and URLs that checkedUrl rejects yield null or
 * empty signals.
 */
package pt.liga.iptv.providers

import okhttp3.HttpUrl
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.SourceConfig

internal object XtreamDiscovery {
    private val exportNames = setOf("get.php", "get.m3u", "get.m3u8", "player_api.php")

    private fun HttpUrl.exportSegment(): String? =
        encodedPathSegments.lastOrNull { it.isNotBlank() }?.lowercase()

    private fun String?.looksLikeExport(): Boolean = this != null && (this in exportNames || endsWith(".m3u8"))

    /**
     * Recognise an existing export URL as an Xtream source. Exactly one username and one password must be
     * present in the query; nothing is guessed.
     */
    fun candidate(config: SourceConfig): SourceConfig? {
        if (config.protocol != Protocol.M3U) return null
        val url = runCatching { checkedUrl(config.endpoint) }.getOrNull() ?: return null
        // The segment keeps its original case so that removeSuffix on the encoded path strips it
        // exactly; only the comparison is lowercased.
        val script = url.encodedPathSegments.lastOrNull { it.isNotBlank() }?.takeIf { it.lowercase().looksLikeExport() }
            ?: return null
        val username = url.credentialValue("username") ?: return null
        val password = url.credentialValue("password") ?: return null
        val base = url.encodedPath.removeSuffix(script).trimEnd('/')
        val server = url.newBuilder()
            .encodedPath(if (base.isBlank()) "/" else "$base/")
            .query(null)
            .fragment(null)
            .build()
            .toString()
            .removeSuffix("/")
        return config.copy(
            protocol = Protocol.XTREAM,
            endpoint = server,
            username = username,
            password = password,
            epgUrl = "",
        )
    }

    /**
     * Derive the conservative set of capabilities already present in a URL-shaped M3U source. This uses
     * no wire I/O and never invents a credential pair.
     */
    fun signals(config: SourceConfig): XtreamSignals {
        if (config.protocol != Protocol.M3U) return XtreamSignals()
        val url = runCatching { checkedUrl(config.endpoint) }.getOrNull() ?: return XtreamSignals()
        val export = url.exportSegment().looksLikeExport()
        val credentials = url.credentialValue("username") != null && url.credentialValue("password") != null
        return XtreamSignals(
            exportEndpoint = export,
            credentials = credentials,
            streamShapedEntries = url.looksLikePanelStream(),
        )
    }

    private fun HttpUrl.credentialValue(canonical: String): String? {
        val allowed = when (canonical) {
            "username" -> setOf("username", "user", "u")
            else -> setOf("password", "pass", "p")
        }
        // Aliases are pooled, so user=a&username=b gives two values, singleOrNull returns null and
        // the credential is rejected; blank values are ignored.
        val values = allowed.flatMap { name -> queryParameterValues(name).filterNotNull().filter { it.isNotBlank() } }
        return values.singleOrNull()
    }

    private fun HttpUrl.looksLikePanelStream(): Boolean {
        val segments = pathSegments
        if (segments.size < 4) return false
        // The fourth segment from the end must be a known kind, so /live/a/b/1.ts qualifies
        // because its last three segments are non-blank.
        val kind = segments[segments.size - 4].lowercase()
        if (kind !in setOf("live", "movie", "movies", "series")) return false
        return segments.subList(segments.size - 3, segments.size).all { it.isNotBlank() }
    }
}
