package pt.liga.iptv.repository

import pt.liga.iptv.domain.CatalogSink

/** Sink que exige conclusão explícita (flush). */
interface FlushingCatalogSink : CatalogSink {
    /**
     * Explicit completion step this sink requires; it is suspend, so it must be called from a
     * coroutine.
     */
    suspend fun flush()
}
