/*
 * Decides whether a series' episode feed can be read from storage: it returns early when the feed
 * is synchronised and the series is still current, fails when the cache is obsolete, and otherwise
 * recovers state and then checks the source's protocol.
 */
package pt.liga.iptv.repository

import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.persistence.ContentEntity

internal suspend fun CatalogRepository.loadEpisodes(series: ContentEntity, sourceId: String) {
    val key = "EPISODES:${series.id}"
    val feed = dao.feed(sourceId, key)
    // Episódios já sincronizados e a série ainda presente na geração actual.
    if (feed?.generation?.isNotBlank() == true && dao.contentExists(series.generation, series.id)) {
        return
    }
    // Fails while a refresh is requested for the source or while the series' generation is marked
    // obsolete.
    if (coordinator.isRequested(sourceId) || obsolete(sourceId).contains(series.generation)) {
        throw ProviderFailure(
            reason = ProviderFailure.Reason.STORAGE,
            evidence = "cache-obsoleta-actualizacao",
        )
    }
    if (!coordinator.recovered) {
        ensureRecovered()
    }
    val source = config(sourceId)
    when (source.protocol) {
        // M3U sources return without the metadata check below.
        Protocol.M3U -> return
        Protocol.STALKER, Protocol.XTREAM -> Unit
    }
    val metadata = dao.feed(sourceId, key)
    if (metadata?.generation.isNullOrBlank()) {
        throw ProviderFailure(
            reason = ProviderFailure.Reason.UNSUPPORTED,
            evidence = "series-metadata-not-synchronised",
        )
    }
}
