package pt.liga.iptv.providers

import java.util.Locale

/** Reads a record's content kind from the first known type key that names one. */
internal object ContentEvidence {
    /**
     * Key order matters: a key whose value is not a known type is skipped, not fatal.
     */
    private val keys = arrayOf("stream_type", "content_type", "type")
    private val types = setOf("series", "show", "movie", "movies", "film")

    /**
     * Example: stream_type "live" with type "Movie" gives "movie"; no match gives "".
     */
    fun recordType(metadata: Map<String, String>): String =
        keys.firstNotNullOfOrNull { key ->
            metadata[key]?.lowercase(Locale.ROOT)?.takeIf(types::contains)
        }.orEmpty()
}
