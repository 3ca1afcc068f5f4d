package pt.liga.iptv.repository

import pt.liga.iptv.domain.CatalogItem
import pt.liga.iptv.domain.CatalogSink
import pt.liga.iptv.domain.Category

/**
 * Collects `providerId -> playback` from the fresh download (falling back to the item name
 * when the provider id is blank) so the cached graph can be refreshed in place.
 * Categories are ignored.
 */
internal class FreshPlaybackSink(private val fresh: HashMap<String, String>) : CatalogSink {
    override suspend fun item(item: CatalogItem) {
        val key = item.providerId.ifBlank { item.name }
        // Items with a blank id and name are dropped; a repeated key keeps the last playback.
        if (key.isNotBlank()) fresh[key] = item.playback
    }

    /**
     * Categories are not needed to refresh playback.
     */
    override suspend fun category(category: Category) = Unit
}
