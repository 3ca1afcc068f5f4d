package pt.liga.iptv.providers

import kotlin.jvm.internal.Ref
import pt.liga.iptv.domain.CatalogItem
import pt.liga.iptv.domain.CatalogSink
import pt.liga.iptv.domain.Category
import pt.liga.iptv.domain.ContentKind
import pt.liga.iptv.domain.Module

/**
 * The catalog sink: classifies items by kind, mints a series record the first time a series's
 * episodes arrive, and gives each module's items consecutive positions.
 */
private class CatalogAllSink(
    private val sinks: Map<Module, CatalogSink>,
    private val provider: M3uProvider,
    private val accepted: MutableMap<Module, Int>,
    private val persistent: Boolean,
    private val seriesKeys: HashSet<String>,
    private val seriesCache: SeriesCache,
    private val evicted: Ref.BooleanRef,
) : CatalogSink {
    /**
     * Categories are dropped; only items reach the module sinks.
     */
    override suspend fun category(category: Category) {}

    override suspend fun item(item: CatalogItem) {
        val module = when (item.kind) {
            ContentKind.LIVE -> Module.LIVE
            ContentKind.MOVIE -> Module.MOVIES
            // Series, season and episode rows all go to the series module and share its ordinal
            // counter.
            ContentKind.EPISODE, ContentKind.SERIES, ContentKind.SEASON -> Module.SERIES
        }
        val target = sinks[module] ?: return // No target for this module; drop the row.
        // Mint the series record when the first episode of a series arrives.
        if (module == Module.SERIES && item.kind == ContentKind.EPISODE) {
            val minted = M3uProvider.firstSeries(persistent, seriesKeys, seriesCache, evicted, item.parentKey, target)
            if (minted) {
                // The adult flag is derived from the resolved series name.
                val name = provider.seriesNames(item)
                // getValue throws if the module has no entry, so accepted must hold a starting
                // count for every module with a sink.
                val ordinal = accepted.getValue(module)
                target.item(
                    item.copy(
                        key = item.parentKey, // A series row's key is its parentKey.
                        parentKey = item.parentKey,
                        name = name,
                        kind = ContentKind.SERIES,
                        ordinal = ordinal,
                        logo = "",
                        extras = emptyMap(),
                        url = "",
                        season = 0,
                        episode = 0,
                        adult = AdultContent.identified(emptyMap(), name, item.categoryName),
                    ),
                )
                accepted[module] = ordinal + 1
            }
        }
        // This also runs after a series was minted, so with the counter at 5 the series row gets 5
        // and its first episode 6.
        val ordinal = accepted.getValue(module)
        target.item(item.copy(ordinal = ordinal))
        accepted[module] = ordinal + 1
    }
}
