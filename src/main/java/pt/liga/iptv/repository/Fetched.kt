/*
 * Pairs one fetched browse page with its page number, offset and stage.
 */
package pt.liga.iptv.repository

import pt.liga.iptv.providers.StalkerProvider

data class Fetched(
    val page: Int,
    val offset: Int,
    val stage: String,
    val report: StalkerProvider.BrowsePage,
)
