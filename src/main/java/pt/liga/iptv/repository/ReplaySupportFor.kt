package pt.liga.iptv.repository

import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.providers.XtreamProvider

/**
 * Non-LIVE rows always return false before any config lookup.
 */
internal suspend fun CatalogRepository.replaySupportFor(row: ContentEntity): Boolean = if (row.kind != "LIVE") false else {
    val source = config(row.sourceId)
    val stalkerGuideHint = source.protocol == Protocol.STALKER &&
        toItem(row).stalker?.archiveAvailable == true
    // Only Xtream sources look up the Xtream provider; its per-channel answer is final.
    val provider = if (source.protocol == Protocol.XTREAM) providers.getValue(Protocol.XTREAM) else null
    // A Stalker archive hint wins; non-Xtream sources fall back to source-wide replaySupport.
    if (stalkerGuideHint) true
    else if (provider is XtreamProvider) provider.channelReplaySupported(source, row.providerId)
    else replaySupport(row.sourceId)
}
