/*
 * Maps a key to a row id under one mutex: the first call loads all rows, and if they fit within
 * maxKeys they form a complete map answered without lookup; otherwise the first maxKeys rows seed
 * an LRU cache and misses call lookup.
 */
package pt.liga.iptv.repository

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pt.liga.iptv.providers.StalkerMetrics

class LegacyIdentityIndex<Row, Key>(
    private val metrics: StalkerMetrics,
    private val load: suspend () -> List<Row>,
    private val rowKey: (Row) -> Key,
    private val rowId: (Row) -> String,
    private val lookup: suspend (Key) -> String?,
    private val maxKeys: Int = 4096,
) {
    private val mutex = Mutex()
    private var complete = false
    private var all: Map<Key, String> = emptyMap()
    // Access-ordered LRU holding at most maxKeys entries
    private val cache = object : LinkedHashMap<Key, String?>(128, .75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Key, String?>?) = size > maxKeys
    }
    private var loaded = false
    init { require(maxKeys > 0) }
    suspend fun key(current: Key): String? = mutex.withLock {
        if (!loaded) {
            val rows = load()
            metrics.identityQueries += 1
            // With maxKeys 4096, 5000 rows leave complete false and cache only 4096 of them.
            complete = rows.size <= maxKeys
            if (complete) all = rows.associate { rowKey(it) to rowId(it) }
            else rows.asSequence().take(maxKeys).forEach { cache[rowKey(it)] = rowId(it) }
            loaded = true
        }
        // In complete mode an absent key returns null and never calls lookup.
        if (complete) { metrics.identityHits += 1; all[current] }
        else if (cache.containsKey(current)) { metrics.identityHits += 1; cache[current] }
        else { metrics.identityQueries += 1; lookup(current).also { cache[current] = it } }
    }
}
