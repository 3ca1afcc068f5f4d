/*
 * Keeps string keys in least-recently-used order and drops the oldest entry after an insert pushes
 * the size past the provider's limit.
 */
package pt.liga.iptv.providers

import kotlin.jvm.internal.Ref

internal class SeriesCache(
    private val provider: M3uProvider,
    private val evicted: Ref.BooleanRef,
) : LinkedHashMap<String, Boolean>(128, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean {
        // Sets the shared flag just before the eviction so the caller can tell that an entry was
        // dropped.
        if (size > provider.seriesCacheLimit) evicted.element = true
        return size > provider.seriesCacheLimit
    }
}
