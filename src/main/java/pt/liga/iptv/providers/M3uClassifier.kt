/*
 * Decides whether an M3U entry is live, a movie or a series episode, and returns the kind with a
 * series title, season, episode and an evidence label naming the rule that decided it. classify
 * tries attribute metadata first, then episode patterns in the title, then URL path segments and
 * finally the group category, and returns at the first rule that fires. classifySeries builds
 * episode results from a regex match and metadata numbers. Category verdicts are cached across
 * calls in one map per instance.
 */
package pt.liga.iptv.providers

import okhttp3.HttpUrl
import pt.liga.iptv.domain.ContentKind

class M3uClassifier {
    private enum class GroupKind { LIVE, MOVIE, SERIES, UNKNOWN }

    data class Result(
        val kind: ContentKind,
        val seriesTitle: String = "",
        val season: Int = 0,
        val episode: Int = 0,
        val evidence: String = "ambiguous",
    )

    /**
     * Access-ordered map that drops its least recently used entry once it holds more than 512
     * categories, so each distinct category is regex-classified once while it stays in use.
     */
    private val groups = object : LinkedHashMap<String, GroupKind>(64, .75f, true) { override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, GroupKind>?) = size > 512 }
    fun classify(meta: Map<String, String>, title: String, category: String, url: HttpUrl): Result {
        val type = meta.value("tvg-type", "type", "media-type", "content-type", "stream-type").lowercase()
        val namedSeries = meta.value("series-name", "tvg-series", "show-name", "series-title")
        val season = meta.int("season", "season-number", "season-num", "tvg-season")
        val episode = meta.int("episode", "episode-number", "episode-num", "tvg-episode")
        // Live type labels are checked first, so they win even over complete series metadata.
        if (type in LIVE_TYPES) return Result(ContentKind.LIVE, evidence = "metadata")
        // Complete series metadata wins over movie type labels.
        if (namedSeries.isNotBlank() && season > 0 && episode > 0) return Result(ContentKind.EPISODE, namedSeries, season, episode, "metadata")
        // Explicit movie types count as movies unless an is-series flag says otherwise, but vod is
        // excluded here because it is ambiguous.
        if (type in MOVIE_TYPES && type != "vod" && meta.value("is_series", "is-series").lowercase() !in setOf("1", "true")) return Result(ContentKind.MOVIE, evidence = "metadata")
        if (type in setOf("", "vod") && namedSeries.isBlank() &&
            (meta.value("is_series", "is-series").lowercase() in setOf("0", "false") ||
                meta.value("is_movie", "is-movie").lowercase() in setOf("1", "true"))) {
            return Result(ContentKind.MOVIE, evidence = "metadata")
        }
        // The regex only runs when the title holds an x, or both an s and an e, because EPISODE
        // cannot match without them.
        val rawMatch = if (title.indexOf('x', ignoreCase = true) >= 0 ||
            (title.indexOf('s', ignoreCase = true) >= 0 && title.indexOf('e', ignoreCase = true) >= 0)
        ) EPISODE.find(title) else null
        val wordMatch = if (rawMatch == null && (title.contains("season", true) || title.contains("temporada", true))) WORD_EPISODE.find(title) else null
        val found = rawMatch ?: wordMatch
        // Only one EPISODE alternative can match, so dropping empty groups leaves season then
        // episode: S02E05 gives [02, 05] and 3x07 gives [3, 07].
        val values = found?.groupValues?.drop(1)?.filter(String::isNotEmpty).orEmpty()
        // Entered only when nothing marks the entry as a series; otherwise control falls through
        // to an episode result at the end.
        if (type !in SERIES_TYPES && namedSeries.isBlank() && meta.value("is_series", "is-series").lowercase() !in setOf("1", "true")) {
            when (url.pathSegments.firstOrNull { it.lowercase() in PATH_TYPES }?.lowercase()) {
                "movies", "vod", "movie" -> return if (found != null) classifySeries(found, namedSeries, season, values, episode, title, "path-and-episode") else Result(ContentKind.MOVIE, evidence = "path")
                "series" -> return classifySeries(found, namedSeries, season, values, episode, title, "path")
                "live" -> return Result(ContentKind.LIVE, evidence = "path")
            }
            if (found != null) return classifySeries(found, namedSeries, season, values, episode, title, "episode-title")
            if (type == "vod") return Result(ContentKind.MOVIE, evidence = "metadata")
            if (season > 0 && episode > 0) return classifySeries(found, namedSeries, season, values, episode, title, "episode-metadata")
            // Category text is lowercased and stripped of a short language tag, so pt | filmes
            // becomes filmes and matches MOVIE_CATEGORY.
            when (groups.getOrPut(category) {
                val text = category.lowercase().trim().replace(LEADING_TAG, "").trim()
                when {
                    MOVIE_CATEGORY.containsMatchIn(text) -> GroupKind.MOVIE; SERIES_CATEGORY.containsMatchIn(text) -> GroupKind.SERIES; LIVE_CATEGORY.containsMatchIn(text) -> GroupKind.LIVE; else -> GroupKind.UNKNOWN
                }
            }) {
                GroupKind.MOVIE -> return Result(ContentKind.MOVIE, evidence = "category")
                // A series or unknown category with no episode numbers still yields LIVE, with the
                // default ambiguous evidence.
                GroupKind.SERIES, GroupKind.UNKNOWN -> return Result(ContentKind.LIVE)
                GroupKind.LIVE -> return Result(ContentKind.LIVE, evidence = "category")
            }
        }
        return classifySeries(found, namedSeries, season, values, episode, title, "metadata")
    }

    private fun classifySeries(match: MatchResult?, namedSeries: String, season: Int, values: List<String>, episode: Int, title: String, evidence: String): Result {
        // Takes the title before the match and trims separators from its end, so Show - S02E05
        // gives Show.
        val prefix = match?.range?.first?.let { title.substring(0, it).trim().trimEnd('-', '|', ':', '.', ' ') }.orEmpty()
        val name = namedSeries.ifBlank { prefix.ifBlank { title } }
        // A positive metadata number wins over a parsed one; with neither, the value is 0.
        val parsedSeason = if (season > 0) season else values.getOrNull(0)?.toIntOrNull() ?: 0
        val parsedEpisode = if (episode > 0) episode else values.getOrNull(1)?.toIntOrNull() ?: 0
        return Result(ContentKind.EPISODE, name, parsedSeason, parsedEpisode, evidence)
    }
    companion object {
        private val LIVE_TYPES = setOf("live", "tv", "itv", "channel")
        private val MOVIE_TYPES = setOf("movie", "movies", "vod", "film", "films")
        private val SERIES_TYPES = setOf("series", "episode", "episodes", "show")
        /**
         * Only live survives the intersection, so path matching accepts live, movie, movies, vod
         * and series.
         */
        private val PATH_TYPES = LIVE_TYPES.intersect(setOf("live")) + setOf("movie", "movies", "vod", "series")
        private val EPISODE = "(?i)(?:\\bS\\s*([0-9]{1,3})\\s*[-._ ]*E\\s*([0-9]{1,4})\\b|\\b([0-9]{1,3})x([0-9]{2,4})\\b)".toRegex()
        private val WORD_EPISODE = "(?i)\\b(?:season|temporada)\\s*([0-9]{1,3})\\s*[-._: ]*(?:episode|epis[oó]dio|cap[ií]tulo)\\s*([0-9]{1,4})\\b".toRegex()
        private val LEADING_TAG = "^(?:\\[[a-z]{2,3}\\]\\s*|[a-z]{2,3}\\s*[|:-]\\s*)".toRegex()
        private val MOVIE_CATEGORY = "^(?:movies?|films?|filmes|cinema|vod|pel[ií]culas)(?:$|\\s|[|:/-])".toRegex()
        private val SERIES_CATEGORY = "^(?:series|séries|tv shows|serials)(?:$|\\s|[|:/-])".toRegex()
        private val LIVE_CATEGORY = "^(?:live|tv|televisão|canais|channels)(?:$|\\s|[|:/-])".toRegex()
    }
}
