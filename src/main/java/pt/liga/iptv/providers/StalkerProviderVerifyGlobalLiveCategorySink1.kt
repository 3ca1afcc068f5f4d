package pt.liga.iptv.providers

import pt.liga.iptv.domain.CatalogItem
import pt.liga.iptv.domain.CatalogSink
import pt.liga.iptv.domain.Category

/** Keeps the provider id and playback of the first three items; categories are ignored. */
class StalkerProviderVerifyGlobalLiveCategorySink1 internal constructor(private val seen: ArrayList<Pair<String, String>>) : CatalogSink {
    override suspend fun category(category: Category) {
    }

    override suspend fun item(item: CatalogItem) {
        // Once three pairs are held, later items are dropped. The caller reads the list it passed
        // in.
        if (seen.size < 3) seen += item.providerId to item.playback
    }
}
