package pt.liga.iptv.providers

import java.security.MessageDigest
import kotlin.jvm.internal.Ref
import pt.liga.iptv.domain.CatalogItem
import pt.liga.iptv.domain.CatalogSink
import pt.liga.iptv.domain.Category
import pt.liga.iptv.domain.ContentKind
import pt.liga.iptv.domain.Module
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.StalkerInfo
import pt.liga.iptv.domain.stableKey

/**
 * Turns one category-page row into a catalog item. The shared count gives the next ordinal and is
 * advanced once per item; filterConfirmed is cleared when any row lacks its own category.
 */
private class StalkerCategoryItemProcessor(
    private val filterConfirmed: Ref.BooleanRef,
    private val global: Boolean,
    private val category: String,
    private val module: Module,
    private val digest: MessageDigest,
    private val provider: StalkerProvider,
    private val offset: Int,
    private val count: Ref.IntRef,
    private val type: String,
    private val sink: CatalogSink,
) {
    suspend fun process(row: StalkerRow) {
        val id = row.value("id", "movie_id", "series_id", "ch_id")
        val name = row.value("name", "title")
        // Rows without a category fall back to the requested one, or to "0" for global series scans.
        val actualCategory = row.value("tv_genre_id", "category_id", "genre_id").also { value -> if (value.isBlank()) filterConfirmed.element = false }.ifBlank { if (module == Module.SERIES && global && (category == "__liga_series_unfiltered__" || category.startsWith("__liga_series_category_only__:") || category.startsWith("__liga_series_page1__:"))) "0" else category }
        val cmd = row.value("cmd", "url")
        // Rejects rows with no id or name, rows that belong to another category in a non-global
        // scan, and live rows with nothing to play.
        if (id.isBlank() || name.isBlank() || !global && actualCategory != category || module == Module.LIVE && cmd.isBlank()) throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "category-page")
        digest.update(id.toByteArray())
        // A zero separator keeps id "ab" + cmd "c" from hashing the same as "a" + "bc".
        digest.update(0)
        digest.update(cmd.toByteArray())
        digest.update(0)
        val contentKind = provider.classify(row, module)
        val inlineEpisodes =
            (StalkerVariants.inlineFields + "seasons").any { field ->
                row.hasArray(field)
            }
        val key = if (global) {
            stableKey("stalker-global-item", module.name, actualCategory, id)
        } else {
            // Read before the ordinal below increments count, so both use the same value. For
            // example, offset 40 and count 3 give "43", so a repeated id still gets its own key.
            val absoluteOrdinal = (offset + count.element).toString()
            stableKey("stalker-category-item", module.name, category, id, absoluteOrdinal)
        }
        val item = CatalogItem(
            key,
            id,
            provider.categoryKey(module, actualCategory),
            row.value("category_name", "genre_name"),
            name,
            contentKind,
            offset + count.element++,
            cmd,
            epgId = row.value("xmltv_id", "epg_id").ifBlank { id },
            description = row.value("description", "plot"),
            logo = row.value("screenshot_uri", "cover", "logo"),
            stalker = StalkerInfo(
                type,
                type,
                inlineEpisodes = contentKind == ContentKind.SERIES && inlineEpisodes,
                archive = provider.archiveFlag(row),
            ),
            adult = AdultContent.identified(row, name, row.value("category_name", "genre_name")),
        )
        // The sink's canonical key is applied before inline episodes are written, so they attach
        // under the stored key.
        val persistedKey = sink.canonicalKey(item)
        val persisted = item.copy(key = persistedKey)
        val categoryRow = if (persisted.categoryName.isBlank()) null else Category(persisted.categoryKey, persisted.categoryName, persisted.ordinal)
        if (categoryRow != null) sink.category(categoryRow)
        val resolvedItem = if (contentKind == ContentKind.SERIES && inlineEpisodes) {
            try {
                val episodeCount = provider.seriesParser.inlineEpisodes(row, persisted, sink, false, 0)
                // A series whose inline data yields no episodes is stored without the inline flag.
                if (episodeCount == 0) {
                    persisted.copy(stalker = persisted.stalker!!.copy(inlineEpisodes = false))
                } else {
                    persisted
                }
            } catch (failure: ProviderFailure) {
                // Only UNSUPPORTED is absorbed. Anything written under the key is discarded, and
                // the failing stage is kept on the item.
                if (failure.reason != ProviderFailure.Reason.UNSUPPORTED) throw failure
                sink.discardTree(persisted.key)
                persisted.copy(stalker = persisted.stalker!!.copy(inlineEpisodes = false, entryStage = failure.stage ?: "series-inline-entry"))
            }
        } else {
            persisted
        }
        sink.item(resolvedItem)
    }
}
