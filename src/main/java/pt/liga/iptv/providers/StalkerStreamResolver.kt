/*
 * Asks the Stalker session to create a link for a catalog item, strips player prefixes from the
 * returned command and validates it into a URL with playback headers.
 */
package pt.liga.iptv.providers

import pt.liga.iptv.domain.CatalogItem
import pt.liga.iptv.domain.ContentKind
import pt.liga.iptv.domain.PlaybackRequest
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.SourceConfig

internal class StalkerStreamResolver(
    private val session: StalkerSession,
) {
    suspend fun resolve(config: SourceConfig, item: CatalogItem): PlaybackRequest {
        if (item.playback.isBlank()) throw ProviderFailure(ProviderFailure.Reason.UNSUPPORTED, stage = "create_link")
        // An explicit playback type wins only if valid; otherwise LIVE maps to itv, MOVIE to vod,
        // anything else to series.
        val type = item.stalker?.playbackType?.takeIf { it in setOf("itv", "vod", "series") }
            ?: when (item.kind) {
                ContentKind.LIVE -> "itv"
                ContentKind.MOVIE -> "vod"
                else -> "series"
            }
        val parameters = mapOf("cmd" to item.playback, "forced_storage" to "0", "disable_ad" to "0", "download" to "0") +
            (item.stalker?.seriesParameter?.takeIf(String::isNotBlank)
                ?: item.episode.takeIf { item.kind == ContentKind.EPISODE && it > 0 }?.toString())?.let { mapOf("series" to it) }
                .orEmpty()
        val raw = session.record(config, type, "create_link", parameters).value("js.cmd", "cmd", "js.url", "url", "js.data.cmd", "js.data.url").trim()
        val stream = raw.replace(Regex("(?i)^(?:ffmpeg|ffrt[23]?|auto)\\s+"), "").trim()
        val url = try { checkedUrl(stream) } catch (failure: ProviderFailure) { throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "create_link") }
        return PlaybackRequest(url.toString(), session.playbackHeaders(config, url))
    }
}
