/*
 * Chooses a key per content kind. Live and title items use the in-memory index when one is given,
 * and a DAO lookup otherwise. Episodes are matched within the parent's stored feed generation.
 * Seasons keep item.key, which is also the fallback for every lookup.
 */
package pt.liga.iptv.repository

import pt.liga.iptv.domain.CatalogItem
import pt.liga.iptv.domain.ContentKind
import pt.liga.iptv.persistence.LegacyLiveId
import pt.liga.iptv.persistence.LegacyTitleId
import pt.liga.iptv.persistence.LigaDao

/** Maps catalog items to identity keys previously stored for the source, falling back to the item key. */
class StalkerIdentityBridge(
    private val dao: LigaDao,
    private val source: String,
    private val live: LegacyIdentityIndex<LegacyLiveId, String>? = null,
    private val titles: LegacyIdentityIndex<LegacyTitleId, Pair<String, String>>? = null,
) {
    /**
     * Caches each parent's episode-feed generation, including blank results, so all episodes of
     * one parent query the feed only once.
     */
    private val treeGeneration = HashMap<String, String>(16)

    suspend fun key(item: CatalogItem): String = when (item.kind) {
        ContentKind.LIVE -> if (live != null) live.key(item.providerId) ?: item.key
            else dao.legacyPortalItem(source, item.providerId, item.kind.name)?.id ?: item.key
        // Titles are looked up by provider id together with category key, so the same id under
        // another category is resolved separately.
        ContentKind.MOVIE, ContentKind.SERIES -> if (titles != null) titles.key(item.providerId to item.categoryKey) ?: item.key
            else dao.previousTitleId(
                source,
                item.providerId,
                item.categoryKey,
            ) ?: item.key
        ContentKind.EPISODE -> episodeKey(item)
        ContentKind.SEASON -> item.key
    }

    private suspend fun episodeKey(item: CatalogItem): String {
        val links = item.stalker ?: return item.key
        val generation = treeGeneration[item.parentKey] ?: dao.feed(
            source,
            "EPISODES:" + item.parentKey,
        )?.generation.orEmpty().also { treeGeneration[item.parentKey] = it }
        if (generation.isBlank()) return item.key
        // A stored id is reused only when exactly one episode matches; zero or several matches
        // yield item.key.
        return dao.previousScopedEpisodes(
            generation,
            item.parentKey,
            links.seasonKey,
            item.season,
            links.seasonId,
            item.providerId,
            item.episode,
            links.episodeKnown,
        ).singleOrNull()?.id ?: item.key
    }
}
