/*
 * Decides whether an item is adult content from four sources, tried in order: true-like flag keys
 * in the metadata, a tag such as "[XXX]" or "adult |" in the name, the group text, and the genre
 * and category fields.
 */
package pt.liga.iptv.providers

import java.util.Locale

internal object AdultContent {
    private val trueFlags = setOf("1", "true", "yes")
    private val flags = listOf("is_adult", "adult", "adult-content", "is-adult", "tvg-adult", "info.is_adult")
    private val marker =
        Regex("""(?i)(?:^|[^\p{L}\p{N}])(?:xxx|porn(?:o|ography|ografia|ographic|ogr[aá]fico)?|er[oó]tic[oa]s?|18\+|adultos|adults only)(?:$|[^\p{L}\p{N}])""")
    private val category =
        Regex("""(?i)^\s*(?:\[[^]]{1,8}\]\s*|[a-z]{2,3}\s*[|:-]\s*)?adult(?:\s+content|\s+channels|\s+movies)?\s*$""")
    private val nameTag =
        Regex("""(?i)(?:^|\s)(?:\[(?:xxx|adult|adultos|18\+)\]|(?:xxx|adult|adultos|18\+)\s*[|:])(?:\s|$)""")
    private val groupFields =
        arrayOf("genre", "category_name", "genre_name", "group-title", "tvg-category")

    fun identified(metadata: Map<String, String>, name: String = "", group: String = ""): Boolean =
        flags.any { key -> metadata[key]?.lowercase(Locale.ROOT) in trueFlags } ||
            nameTag.containsMatchIn(name) ||
            label(group) ||
            groupFields.any { key -> metadata[key]?.let(::label) == true }

    /**
     * True when a marker word appears as a separate token, or when the whole value is an adult
     * category such as "[PT] Adult Movies".
     */
    fun label(value: String): Boolean = marker.containsMatchIn(value) || category.matches(value)
}
