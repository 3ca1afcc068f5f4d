/*
 * Buffers imported categories and content rows and writes them in batches to the Room database
 * under one generation. Categories are deduplicated against a pending map and a bounded
 * access-order cache, with a database lookup only once that cache has evicted a key. Each item's
 * playback data is encoded, sealed by SecretCodec and queued with an estimated byte size. flush
 * writes pending categories and rows in one transaction, then reports the running count to the
 * journal and status callback. For M3U imports, each written row is also fed to an integrity
 * recorder whose result proof() returns.
 */
package pt.liga.iptv.repository

import androidx.room.withTransaction

import com.google.gson.Gson

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

import pt.liga.iptv.domain.CatalogItem
import pt.liga.iptv.domain.Category
import pt.liga.iptv.domain.ContentKind
import pt.liga.iptv.domain.PlaybackRequest
import pt.liga.iptv.persistence.CategoryEntity
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.LigaDatabase
import pt.liga.iptv.persistence.SecretCodec
import pt.liga.iptv.providers.AdultContent
import pt.liga.iptv.providers.MemoryPressure
import pt.liga.iptv.providers.PlaybackPayload
import pt.liga.iptv.providers.ProcessingMetrics

internal class CatalogImportSink(
    private val db: LigaDatabase,
    private val secrets: SecretCodec,
    private val source: String,
    private val generation: String,
    private val module: String,
    private val batchSize: Int,
    private val maxBytes: Long,
    private val m3u: Boolean = false,
    private val sinkJournal: SyncJournal? = null,
    private val localMetrics: ProcessingMetrics? = sinkJournal?.processing,
    private val identityBridge: StalkerIdentityBridge? = null,
    private val setStatus: (SyncStatus) -> Unit = {},
    private val gson: Gson = Gson()
) : M3uImportSink {
    private val dao = db.dao()
    private val batch = ArrayList<ContentEntity>(batchSize)
    // Storage keys of M3U series queued but not yet flushed; seriesExists checks them first
    // because the database cannot see them yet. Cleared on every flush.
    private val pendingSeries = HashSet<String>()
    private val flushPolicy = ImportBatchPolicy(batchSize, maxBytes)
    // Rough size of queued rows: two bytes per character plus a fixed 256 per row.
    private var batchBytes = 0L
    private val categories = LinkedHashMap<String, CategoryEntity>()
    private var categoryBytes = 0L
    // Set once the cache drops a key; from then on a cache miss no longer proves a category is
    // new.
    private var categoryCacheEvicted = false
    private var count = 0
    private val integrity = if (m3u) M3uCacheIntegrity.Recorder() else null
    override val indexedSeries: Boolean get() = m3u

    // Time spent is added in finally, so a failing query is still measured.
    override suspend fun seriesExists(key: String): Boolean {
        if (key in pendingSeries) return true
        val started = System.nanoTime()
        try {
            localMetrics?.let { it.seriesRoomLookups++ }
            return dao.contentExists(generation, key)
        } finally {
            localMetrics?.let { it.databaseNs += System.nanoTime() - started }
        }
    }

    override fun proof(): Map<String, M3uCategoryProof>? = integrity?.finish()

    /** LRU cache of category keys already seen, bounded at 4096 entries. */
    private val knownCategories = object : LinkedHashMap<String, Boolean>(128, .75f, true) {
        // Access order (third constructor argument true) makes this evict the least recently used
        // key; inserting the 4097th key drops the oldest.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean {
            if (size > 4096) {
                categoryCacheEvicted = true
                return true
            }
            return false
        }
    }

    // True when the key must be stored. A key not pending and not cached counts as new without a
    // query until the first eviction; after that the database decides and re-caches keys it finds.
    private suspend fun newCategory(key: String): Boolean {
        if (key in categories || knownCategories[key] != null) return false
        if (!categoryCacheEvicted) return true
        return if (dao.categoryExists(generation, key) > 0) {
            knownCategories[key] = true
            false
        } else true
    }

    // Removes the children both from the unflushed batch and from rows already written.
    override suspend fun discardTree(parentKey: String) {
        batch.removeAll { it.parentKey == parentKey }
        dao.deleteTreeRows(generation, parentKey)
    }

    override suspend fun canonicalKey(item: CatalogItem): String =
        identityBridge?.key(item) ?: item.key

    override suspend fun category(category: Category) {
        coroutineContext.ensureActive()
        if (newCategory(category.key)) {
            knownCategories[category.key] = true
            categories[category.key] = CategoryEntity(
                generation,
                category.key,
                category.name,
                category.ordinal,
                category.adult || AdultContent.label(category.name)
            )
            // Estimate of two bytes per character plus 128; key length 5 and name length 10 give
            // 30 + 128 = 158.
            categoryBytes += (category.key.length + category.name.length) * 2L + 128L
        }
        // Flushes categories alone, outside a transaction, when their count or estimated size
        // reaches the limit.
        if (categories.size >= batchSize || categoryBytes >= maxBytes) flushCategories()
    }

    override suspend fun season(item: CatalogItem) {
        // Seasons are content rows that must carry no playback address.
        require(item.kind == ContentKind.SEASON && item.playback.isBlank()); item(item)
    }

    override suspend fun item(item: CatalogItem) {
        coroutineContext.ensureActive()
        val metrics = localMetrics
        var started = System.nanoTime()
        if (newCategory(item.categoryKey)) {
            knownCategories[item.categoryKey] = true
            // The byte estimate below still uses the original, possibly blank, name.
            val name = item.categoryName.ifBlank { "Sem categoria" }
            categories[item.categoryKey] = CategoryEntity(generation, item.categoryKey, name, item.ordinal, AdultContent.label(item.categoryName))
            categoryBytes += (item.categoryKey.length + item.categoryName.length) * 2L + 128L
        }
        metrics?.let { it.categoriesNs += System.nanoTime() - started }
        started = System.nanoTime()
        // M3U rows use the compact payload encoder; other sources serialize a PlaybackRequest with Gson.
        val requestJson = if (m3u) PlaybackPayload.encode(item)
        else gson.toJson(PlaybackRequest(item.playback, item.headers, item.poster, item.stalker))
        metrics?.let { it.entitiesNs += System.nanoTime() - started }
        started = System.nanoTime()
        val encrypted = secrets.sealPlayback(requestJson)
        metrics?.let { it.cryptoNs += System.nanoTime() - started }
        started = System.nanoTime()
        // The identity bridge may replace item.key; the row and pendingSeries use this canonical
        // key.
        val storedKey = canonicalKey(item)
        val row = ContentEntity(
            generation, storedKey, source, item.providerId, item.categoryKey, item.name, item.name.lowercase(),
            item.kind.name, item.ordinal, encrypted, item.epgId, item.description, item.parentKey,
            item.season, item.episode, item.stalker?.seasonKey.orEmpty(), item.stalker?.queryType.orEmpty(),
            item.adult || AdultContent.identified(emptyMap(), item.name)
        )
        batch.add(row)
        metrics?.let { it.entitiesNs += System.nanoTime() - started }
        // name is counted twice because the row stores it and its lowercase copy.
        batchBytes += (item.key.length + item.providerId.length + item.categoryKey.length + item.name.length * 2 +
            encrypted.length + item.epgId.length + item.description.length + item.parentKey.length) * 2L + 256L
        if (m3u && item.kind == ContentKind.SERIES) pendingSeries.add(storedKey)
        count++
        sinkJournal?.details?.modules?.let { it.getOrPut(module) { ModuleResult() }.received = count }
        // Passes the row count, the combined row and category size, and a memory-pressure check to
        // the policy.
        if (flushPolicy.shouldFlush(batch.size, batchBytes + categoryBytes) {
                // Memory pressure: signalled externally or heap usage above 70% of the maximum.
                MemoryPressure.active() || Runtime.getRuntime().let {
                    // With a 512 MB maximum heap the threshold is about 358 MB in use.
                    it.totalMemory() - it.freeMemory() > it.maxMemory() * 7 / 10
                }
            }) flush()
    }

    private suspend fun flushCategories() {
        if (categories.isEmpty()) return
        val rows = categories.values.toList()
        if (m3u) {
            val results = dao.insertM3uCategories(rows)
            val verified = System.nanoTime()
            // results line up with rows by index; only categories whose insert result is not
            // negative are recorded for integrity.
            rows.forEachIndexed { index, row -> if (results[index] >= 0) integrity?.category(row) }
            localMetrics?.let { it.verificationNs += System.nanoTime() - verified }
        } else dao.insertCategories(rows)
        categories.clear(); categoryBytes = 0L
    }

    override suspend fun flush() {
        // Nothing pending means no write and no progress report.
        if (batch.isEmpty() && categories.isEmpty()) return
        val started = System.nanoTime()
        val metrics = localMetrics
        val verificationBefore = metrics?.verificationNs ?: 0L
        // Categories and content are written in one transaction.
        db.withTransaction {
            flushCategories()
            if (batch.isNotEmpty()) dao.insertContents(batch)
            if (m3u) {
                val verified = System.nanoTime()
                batch.forEach { integrity?.content(it) }
                metrics?.let { it.verificationNs += System.nanoTime() - verified }
            }
        }
        batch.clear(); pendingSeries.clear(); batchBytes = 0L
        metrics?.let {
            // Subtracts the verification time added during this flush so it is not counted twice.
            it.databaseNs += System.nanoTime() - started -
                    (it.verificationNs - verificationBefore)
        }
        val progressStarted = System.nanoTime()
        // Reports the cumulative item count, not the size of this batch.
        sinkJournal?.received(module, count)
        setStatus(SyncStatus(source, "Processamento $module", count))
        metrics?.let { it.progressNs += System.nanoTime() - progressStarted }
    }
}
