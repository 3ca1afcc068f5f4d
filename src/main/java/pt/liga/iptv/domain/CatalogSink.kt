package pt.liga.iptv.domain

/**
 * Implementers must supply category and item. Every other member has a default: no series lookup,
 * no index, no-op discard and season, and the item's own key.
 */
interface CatalogSink {
    suspend fun category(category: Category)

    suspend fun item(item: CatalogItem)

    /**
     * Tells whether a series with [key] is already known. Sinks without such a
     * lookup return false.
     */
    suspend fun seriesExists(key: String): Boolean = false

    /**
     * True when [seriesExists] is answered from an index; false by default.
     */
    val indexedSeries: Boolean
        get() = false

    /**
     * Removes the stored tree below [parentKey]. Does nothing by default.
     */
    suspend fun discardTree(parentKey: String) {}

    /**
     * Receives a grouped-season container of kind [ContentKind.SEASON]. Sinks that
     * do not persist hierarchy ignore it.
     */
    suspend fun season(item: CatalogItem) {}

    /**
     * Returns the key that [item] should be reported under; defaults to the item's own key.
     */
    suspend fun canonicalKey(item: CatalogItem): String = item.key
}
