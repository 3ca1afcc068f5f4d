package pt.liga.iptv.ui

import pt.liga.iptv.persistence.FeedEntity
import pt.liga.iptv.persistence.PortalCategoryEntity
import pt.liga.iptv.providers.PageDemand

internal fun browseGeneration(
    selected: BrowseSelection,
    feed: FeedEntity?,
    entity: PortalCategoryEntity?,
): Pair<BrowseSelection, String> {
    // The category's generation is used only when it matches the selected source, module and
    // category and is not blank. Otherwise the feed's generation is used, or empty.
    val generation = entity
        ?.takeIf {
            it.sourceId == selected.source &&
                it.module == selected.destination.module()?.name &&
                it.categoryId == selected.category &&
                it.generation.isNotBlank()
        }
        ?.let {
            PageDemand.displayedGeneration(
                it.generation,
                it.fallbackGeneration,
                it.received,
                it.fallbackCount,
            )
        }
    return selected to (generation ?: feed?.generation.orEmpty())
}
