/*
 * Classifies Stalker rows: kind picks live, series or movie from module, flags, record type and
 * populated arrays, while season picks a season strategy. Both share the helpers flag, number and
 * seasonNumber, which treat 1/true as set, negative numbers as absent and fall back to a season
 * title.
 */
package pt.liga.iptv.providers

import pt.liga.iptv.domain.ContentKind
import pt.liga.iptv.domain.Module

object StalkerVariants {
    val inlineFields = listOf("series", "episodes", "info.series")

    enum class SeasonStrategy { INLINE, EPISODE, SEASON_ID, UNKNOWN }

    fun kind(row: StalkerRow, module: Module): ContentKind {
        if (module == Module.LIVE) return ContentKind.LIVE
        // Any series flag, series/show record type or non-empty inline or seasons array makes it a
        // series before movie evidence is checked.
        if (
            flag(row, "is_series") || flag(row, "info.is_series") ||
            ContentEvidence.recordType(row) in setOf("series", "show") ||
            (inlineFields + "seasons").any { (row.structure.arrays[it] ?: 0) > 0 }
        ) return ContentKind.SERIES
        return when {
            // An explicit 0/false series flag beats the SERIES module default.
            row.value("is_series", "info.is_series").lowercase() in setOf("0", "false") ||
                flag(row, "is_movie") || ContentEvidence.recordType(row) in setOf("movie", "movies", "film") -> ContentKind.MOVIE
            module == Module.SERIES -> ContentKind.SERIES
            else -> ContentKind.MOVIE
        }
    }

    fun season(row: StalkerRow): SeasonStrategy =
        if (flag(row, "is_season") && flag(row, "is_episode")) {
            SeasonStrategy.UNKNOWN
        } else if (
            !flag(row, "is_episode") &&
            (row.value("episode_id").isBlank() || number(row, "episode", "episode_num", "series_number") == null)
        ) {
            val hasInline = inlineFields.any { path -> row.hasArray(path) }
            when {
                hasInline -> SeasonStrategy.INLINE
                row.value("season_id", "id").isNotBlank() && (row.containsKey("season_id") || flag(row, "is_season") || seasonNumber(row) >= 0) ->
                    SeasonStrategy.SEASON_ID
                else -> SeasonStrategy.UNKNOWN
            }
        } else {
            SeasonStrategy.EPISODE
        }

    fun number(row: Map<String, String>, vararg keys: String): Int? = row.value(*keys).toIntOrNull()?.takeIf { it >= 0 }

    fun seasonNumber(row: Map<String, String>): Int =
        number(row, "season_number", "season", "number")
            ?: Regex("""(?i)^\s*(?:season|temporada|saison)\s+(\d+)\s*$""")
                .matchEntire(row.value("name", "title"))
                ?.groupValues?.get(1)?.toIntOrNull()
            ?: -2

    fun flag(row: Map<String, String>, key: String) = row.value(key).lowercase() in setOf("1", "true")
}
