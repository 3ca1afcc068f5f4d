/*
 * Immutable browse state: source, category, search query, and a destination that defaults to TV.
 */
package pt.liga.iptv.ui

data class BrowseSelection(
    val source: String = "",
    val destination: Destination = Destination.TV,
    val category: String = "",
    val query: String = "",
)
