/*
 * Holds one catalog entry with its provider, category, kind and position; only the first seven
 * fields are required.
 */
package pt.liga.iptv.domain

/**
 * Optional fields default to an empty string or empty map, zero season and episode, a null stalker
 * and a false adult flag.
 */
data class CatalogItem(
    val key: String,
    val providerId: String,
    val categoryKey: String,
    val categoryName: String,
    val name: String,
    val kind: ContentKind,
    val ordinal: Int,
    val playback: String = "",
    val headers: Map<String, String> = emptyMap(),
    val epgId: String = "",
    val description: String = "",
    val parentKey: String = "",
    val season: Int = 0,
    val episode: Int = 0,
    val seriesTitle: String = "",
    val poster: String = "",
    val stalker: StalkerInfo? = null,
    val adult: Boolean = false,
)
