package pt.liga.iptv.repository

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import pt.liga.iptv.persistence.CategoryEntity
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.FeedEntity
import pt.liga.iptv.persistence.LigaDatabase
import pt.liga.iptv.persistence.PortalCategoryEntity
import pt.liga.iptv.persistence.SeasonRow
import pt.liga.iptv.persistence.SeriesMetadataEntity
import pt.liga.iptv.persistence.SourceEntity

/**
 * Read side of the catalog: plain flows, paged lists and one-shot IO lookups.
 */
class BrowseStore(db: LigaDatabase, private val paging: PagingConfig) {

    private val dao = db.dao()

    val sources: Flow<List<SourceEntity>> = dao.sources()

    /**
     * Populated feeds only, in reading order. Portal cursor rows
     * (`STAGING:`/`INPUT:`) must never reach a Home rail or a surface list.
     * Where a feed has portal category rows, its itemCount is the sum of
     * max(received, fallbackCount) over them; otherwise the feed keeps its
     * own count.
     */
    fun feeds(source: String): Flow<List<FeedEntity>> =
        combine(dao.feeds(source), dao.portalCategoriesFlow(source)) { feeds, pages ->
            feeds.filterNot { it.module.startsWith("STAGING:") || it.module.startsWith("INPUT:") }
                .map { feed ->
                    val cats = pages.filter { it.module == feed.module }
                    // Example: two category rows with received 40 and fallbackCount 55, and
                    // received 30 and fallbackCount 0, give 55 + 30 = 85. A feed without category
                    // rows keeps its stored count.
                    val count = if (cats.isEmpty()) feed.itemCount
                                else cats.sumOf { maxOf(it.received, it.fallbackCount) }
                    // copy() changes only the emitted value, so the summed count is never written
                    // back to the stored feed row.
                    feed.copy(itemCount = count)
                }
        }.distinctUntilChanged()

    /** One title's series metadata; emits only when it changes. */
    fun seriesMetadata(source: String, series: String): Flow<SeriesMetadataEntity?> =
        dao.seriesMetadataFlow(source, series).distinctUntilChanged()

    /** One feed's row; emits only when it changes. */
    fun metadataFeed(source: String, module: String): Flow<FeedEntity?> =
        dao.feedFlow(source, module).distinctUntilChanged()

    /** [hideAdult] applies the profile's restricted-mode lock. */
    fun categories(generation: String, hideAdult: Boolean = false): Flow<PagingData<CategoryEntity>> =
        Pager(paging) { dao.categories(generation, hideAdult) }.flow

    /** A non-empty [query] searches within [category]; otherwise an empty
     *  [category] = all in scope. */
    fun contents(
        generation: String,
        category: String,
        query: String,
        hideAdult: Boolean = false,
    ): Flow<PagingData<ContentEntity>> = Pager(paging) {
        when {
            // A non-empty query takes precedence over the category branches. escape() replaces
            // backslashes before % and _, so the backslashes it adds for those wildcards are not
            // doubled; "a_b%" becomes "a\_b\%".
            query.isNotEmpty() -> dao.contents(generation, category, escape(query), hideAdult)
            // An empty query with an empty category falls through to every root row in the
            // generation.
            category.isNotEmpty() -> dao.categoryContents(generation, category, hideAdult)
            else -> dao.rootContents(generation, hideAdult)
        }
    }.flow

    /** Whether [category] exists in [generation]. */
    suspend fun categoryExists(generation: String, category: String): Boolean =
        withContext(Dispatchers.IO) { dao.categoryExists(generation, category) > 0 }

    /** Rows sharing one category, excluding [exclude]. */
    suspend fun relatedInCategory(
        generation: String, category: String, kind: String, exclude: String, limit: Int,
    ): List<ContentEntity> = withContext(Dispatchers.IO) {
        dao.relatedInCategory(generation, category, kind, exclude, limit)
    }

    /** One category's name. "" = none. */
    suspend fun categoryName(generation: String, category: String): String =
        withContext(Dispatchers.IO) { dao.categoryName(generation, category).orEmpty() }

    /** One bucket's counter row (received + fallbackCount). */
    fun portalCategory(
        source: String, module: String, category: String,
    ): Flow<PortalCategoryEntity?> = dao.portalCategoryFlow(source, module, category)

    /** The source's diagnostics clear cutoff. */
    fun diagnosticClearedAt(source: String): Flow<Long?> = dao.diagnosticClearedAt(source)

    /** The source's activity version; emits only when it changes. */
    fun activityVersion(source: String): Flow<Int> = dao.activityVersion(source).distinctUntilChanged()

    /** Search within [source]. [hideAdult] = profile lock. */
    fun search(
        source: String, query: String, hideAdult: Boolean = false,
    ): Flow<PagingData<ContentEntity>> = Pager(paging) {
        // The query reaches the dao already lowercased and with LIKE wildcards escaped, so "50%"
        // matches that literal text, not any text starting with "50".
        dao.search(source, escape(query), hideAdult)
    }.flow

    /** Seasons of one [parent] title. */
    fun seasons(
        generation: String, parent: String, hideAdult: Boolean = false,
    ): Flow<PagingData<SeasonRow>> = Pager(paging) { dao.seasons(generation, parent, hideAdult) }.flow

    /** Episodes of one [parent] title, narrowed by [season] and [seasonKey]. */
    fun episodes(
        generation: String, parent: String, season: Int = -1, natural: Boolean = false, seasonKey: String = "", hideAdult: Boolean = false,
    ): Flow<PagingData<ContentEntity>> =
        Pager(paging) { dao.episodes(generation, parent, season, natural, seasonKey, hideAdult) }.flow

    /** Caller-supplied patterns are literal text: lowercased, LIKE wildcards escaped. */
    private fun escape(query: String) = query.lowercase()
        .replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
}
