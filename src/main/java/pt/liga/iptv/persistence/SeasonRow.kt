package pt.liga.iptv.persistence

/**
 * One season of a series as the seasons list shows it; name is empty when no SEASON row names it.
 */
data class SeasonRow(
    val season: Int,
    val name: String,
    val seasonKey: String,
)
