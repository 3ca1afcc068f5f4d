/*
 * Walks, page by page, the feed rows of one source whose module carries the "STAGING:BLOCKED:"
 * prefix, either collecting the category suffix of rows tied to a given snapshot or deleting every
 * such row.
 */
package pt.liga.iptv.repository

import pt.liga.iptv.persistence.FeedEntity
import pt.liga.iptv.persistence.LigaDao

internal class SeriesTreeBlockStore(private val dao: LigaDao) {
    suspend fun blockedCategories(source: String, snapshot: String): Set<String> {
        val result = HashSet<String>()
        forEachBlockedTree(source) { body ->
            if (body.error == snapshot) result += body.module.removePrefix("STAGING:BLOCKED:")
        }
        return result
    }

    suspend fun clear(source: String) = forEachBlockedTree(source) { dao.deleteFeed(source, it.module) }

    private suspend inline fun forEachBlockedTree(source: String, action: (FeedEntity) -> Unit) {
        var after = ""
        while (true) {
            // Each page starts after the last module seen, so the loop stops only when the DAO
            // returns an empty page.
            val page = dao.feedPage(source, "STAGING:BLOCKED:", after)
            if (page.isEmpty()) return
            after = page.last().module
            page.forEach(action)
        }
    }
}
