/*
 * Turns the rows a Stalker portal returns for one series into season and episode catalog items,
 * which it pushes into a CatalogSink. `episodes` pages through the series listing once and sorts
 * each row into one of three cases: a direct episode, a row that carries inline episode arrays
 * (handled by the recursive `inlineEpisodes`), or a season reference. Season references are
 * collected as lookups and paged one season at a time after the first pass ends, with
 * `onSeasonComplete` called after each season. Episode ordinals run on across all cases through
 * one shared counter, and `ordinalSink` shifts the ordinals emitted by recursive calls. When a
 * row's structure is not understood, the problem is recorded in the coroutine's StalkerObservation
 * metrics and the import stops with an UNSUPPORTED ProviderFailure.
 */
package pt.liga.iptv.providers

import kotlin.coroutines.coroutineContext
import pt.liga.iptv.domain.CatalogItem
import pt.liga.iptv.domain.CatalogSink
import pt.liga.iptv.domain.Category
import pt.liga.iptv.domain.ContentKind
import pt.liga.iptv.domain.ImportReport
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.domain.StalkerInfo
import pt.liga.iptv.domain.stableKey

/**
 * Progressive Stalker episode tree:
 * - season references, paginated one season at a time while preserving the source episode IDs;
 * - direct episodes listed in the video's own pagination;
 * - inline episode arrays (`series`, `episodes`, and `info.series`).
 */
internal class StalkerSeriesParser(private val pagination: StalkerPagination) {

    /**
     * Records the mismatch, then always throws. `lastIncompatibility` is overwritten on every
     * call, while `firstIncompatibility` is only set while it is still null. Because the return
     * type is Nothing, callers can use it as the right side of `?:`. Without an observation in the
     * context, it only throws.
     */
    internal suspend fun incompatible(row: StalkerRow, phase: String, missing: Array<String>): Nothing {
        val metrics = coroutineContext[StalkerObservation.Key]?.metrics
        val incompatibility = StalkerIncompatibility(phase, row.structure, missing.toList())
        metrics?.lastIncompatibility = incompatibility
        if (metrics?.firstIncompatibility == null) metrics?.firstIncompatibility = incompatibility
        throw ProviderFailure(ProviderFailure.Reason.UNSUPPORTED, stage = phase)
    }

    /**
     * Counts how often each parsing variant occurs, keyed by name. It does nothing when the
     * coroutine carries no observation metrics.
     */
    private suspend fun variant(name: String) {
        coroutineContext[StalkerObservation.Key]?.metrics?.variants?.let {
            it[name] = (it[name] ?: 0) + 1
        }
    }

    internal fun number(row: Map<String, String>, vararg keys: String) =
        StalkerVariants.number(row, *keys)

    private fun seasonNumber(row: Map<String, String>) = StalkerVariants.seasonNumber(row)

    private fun flag(row: Map<String, String>, key: String) = StalkerVariants.flag(row, key)

    // Forwards to [sink], shifting the ordinal of every item by [offset].
    internal fun ordinalSink(sink: CatalogSink, offset: Int) = object : CatalogSink {
        override suspend fun category(category: Category) { sink.category(category) }
        override suspend fun season(item: CatalogItem) { sink.season(item) }
        // Only item ordinals are shifted; categories and seasons pass through unchanged. With
        // offset 5, an item with ordinal 2 is forwarded with ordinal 7.
        override suspend fun item(item: CatalogItem) = sink.item(item.copy(ordinal = offset + item.ordinal))
    }

    /**
     * Returns how many episode items it emitted; season items are not counted. A `seasons` array
     * is handled by recursing into each entry; otherwise the episode arrays of this row are read
     * directly.
     */
    suspend fun inlineEpisodes(
        row: StalkerRow,
        parent: CatalogItem,
        sink: CatalogSink,
        asSeason: Boolean,
        ordinal: Int,
    ): Int {
        // Every entry of `seasons` must be an object whose strategy is INLINE. Each recursion gets
        // a sink offset by the running total so episode ordinals continue: if season one yields 3
        // episodes, season two's first episode gets ordinal 3.
        if (row.hasArray("seasons")) {
            var total = 0
            var seasonOrdinal = 0
            row.entries("seasons") { season ->
                season.row ?: incompatible(row, "series-inline-season", arrayOf("season_object"))
                if (StalkerVariants.season(season.row) != StalkerVariants.SeasonStrategy.INLINE) {
                    incompatible(season.row, "series-inline-season", arrayOf("inline_episodes_array"))
                }
                // Caps embedded seasons at 1,000 per row.
                if (seasonOrdinal >= 1_000) throw ProviderFailure(ProviderFailure.Reason.UNSUPPORTED, stage = "series-seasons-limit")
                total += inlineEpisodes(season.row, parent, ordinalSink(sink, total), true, seasonOrdinal++)
            }
            variant("embedded-seasons")
            return total
        }
        // The `id` key counts as a season id only when this row is itself a season; otherwise only
        // `season_id` is read, and an unknown season number becomes -2.
        val seasonId = if (asSeason) row.value("season_id", "id") else row.value("season_id")
        val season = if (asSeason) seasonNumber(row) else number(row, "season_number", "season") ?: -2
        // A blank season id falls back to "unidentified-<ordinal>", so seasons without ids under
        // the same parent still get distinct references.
        val reference = stableKey("stalker-season-ref", parent.key, seasonId.ifBlank { "unidentified-$ordinal" })
        // The query type is kept only when it is "vod" or "series"; anything else, or null,
        // becomes "series".
        val type = parent.stalker?.queryType?.takeIf { it in setOf("vod", "series") } ?: "series"
        // A season item is emitted only in season mode. When the id is blank, its key is built
        // from the reference instead.
        if (asSeason) {
            sink.season(CatalogItem(
                stableKey("stalker-season", parent.key, seasonId.ifBlank { reference }),
                seasonId, parent.categoryKey, "", name = row.value("name", "title").ifBlank {
                    if (season >= 0) "Temporada $season" else "Temporada sem número indicado"
                }, kind = ContentKind.SEASON, ordinal = ordinal, parentKey = parent.key,
                season = season, description = row.value("description", "plot"),
                poster = row.value("screenshot_uri", "cover", "poster"),
                stalker = StalkerInfo(type, type, reference),
                adult = AdultContent.identified(row, row.value("name", "title")),
            ))
        }
        var count = 0
        // Reads up to three array fields in this order, with one episode counter shared across all
        // of them.
        listOf("series", "episodes", "info.series").filter(row::hasArray).forEach { field ->
            row.entries(field) { nested ->
                val nestedSeason = nested.row?.takeIf { StalkerVariants.season(it) == StalkerVariants.SeasonStrategy.INLINE }
                if (nestedSeason != null) {
                    count += inlineEpisodes(nestedSeason, parent, ordinalSink(sink, count), true, count)
                    return@entries
                }
                // Entries may be bare episode numbers, as numbers or strings, or episode objects.
                // A scalar must parse to a non-negative Int.
                val numericScalar = nested.type in setOf("number", "string")
                val episodeNumber = if (numericScalar) nested.scalar.toIntOrNull()?.takeIf { it >= 0 }
                else number(nested.fields, "episode", "episode_num", "series_number", "number")
                // `&&` binds tighter than `||`: the entry is rejected when it is a scalar that
                // does not parse, or when its type is not number, string or object.
                if (numericScalar && episodeNumber == null || nested.type !in setOf("number", "string", "object")) {
                    incompatible(row, "series-inline-entry", arrayOf("episode_number_or_object"))
                }
                // A scalar entry uses its own text as the id and takes its playback command from
                // the enclosing row.
                val episodeId = if (numericScalar) nested.scalar else nested.fields.value("id", "episode_id")
                val command = if (numericScalar) row.value("cmd", "url") else nested.fields.value("cmd", "url")
                // A missing command does not stop the import. It only fills `firstIncompatibility`
                // if that is still empty, and the episode is still emitted with a blank playback.
                if (command.isBlank()) {
                    coroutineContext[StalkerObservation.Key]?.metrics?.let {
                        if (it.firstIncompatibility == null) {
                            it.firstIncompatibility = StalkerIncompatibility(
                                "series-episode-playback", nested.row?.structure ?: row.structure, listOf("cmd_or_url")
                            )
                        }
                    }
                }
                // Scalar entries are always played as "vod"; object entries use the series query
                // type.
                val playbackType = if (numericScalar) "vod" else type
                val nestedSeasonNumber = if (numericScalar) season
                else number(nested.fields, "season_number", "season") ?: season
                val nestedSeasonId = if (numericScalar) seasonId
                else nested.fields.value("season_id").ifBlank { seasonId }
                // An explicit season id wins. Outside season mode, a non-negative nested season
                // number that differs from the row's gets a number-based reference: with a row
                // season of -2 and a nested `season_number` of 3, the reference is built from
                // "number:3". Otherwise the row's reference is used.
                val nestedReference = when {
                    nestedSeasonId.isNotBlank() -> stableKey("stalker-season-ref", parent.key, nestedSeasonId)
                    !asSeason && nestedSeasonNumber >= 0 && nestedSeasonNumber != season ->
                        stableKey("stalker-season-ref", parent.key, "number:$nestedSeasonNumber")
                    else -> reference
                }
                // The key falls back from the episode id to "number:N", and only then to the
                // position counter.
                sink.item(CatalogItem(
                    stableKey("stalker-inline-episode", parent.key, nestedReference,
                        episodeId.ifBlank { if (episodeNumber != null) "number:$episodeNumber" else "$count" }),
                    episodeId, parent.categoryKey, "",
                    name = if (numericScalar) "Episódio $episodeNumber"
                    else nested.fields.value("name", "title").ifBlank {
                        if (episodeNumber != null) "Episódio $episodeNumber" else "Episódio sem número indicado"
                    },
                    kind = ContentKind.EPISODE, ordinal = count++, playback = command,
                    parentKey = parent.key, season = nestedSeasonNumber,
                    episode = episodeNumber ?: -2,
                    description = nested.fields.value("description", "plot"),
                    poster = nested.fields.value("cover", "screenshot_uri"),
                    stalker = StalkerInfo(
                        type, playbackType, nestedReference, episodeNumber?.toString() ?: "",
                        episodeKnown = episodeNumber != null, seasonId = nestedSeasonId
                    ),
                    adult = AdultContent.identified(nested.fields, nested.fields.value("name", "title")),
                ))
            }
        }
        // Labelled "objects" when any element in the row's structure includes "object", otherwise
        // "numbers".
        variant("inline-" + if (row.structure.elements.values.any { "object" in it }) "objects" else "numbers")
        return count
    }

    /**
     * Returns only the episodes emitted by this call; `ordinalOffset` is subtracted. `resume`
     * holds season references to skip. It is honoured only for season-reference rows, and a direct
     * or inline row seen while it is non-empty stops the import.
     */
    suspend fun episodes(
        config: SourceConfig,
        series: CatalogItem,
        sink: CatalogSink,
        resume: Set<String> = emptySet(),
        onSeasonComplete: suspend (String) -> Unit = {},
        ordinalOffset: Int = 0,
    ): ImportReport {
        // Holds what the second pass needs to page one season: its id, the video id to query, its
        // number and its reference.
        data class Lookup(val id: String, val video: String, val number: Int, val reference: String)

        // Clears only the last incompatibility, so it reflects this call; the first one is kept.
        coroutineContext[StalkerObservation.Key]?.metrics?.lastIncompatibility = null
        val type = series.stalker?.queryType?.takeIf { it in setOf("vod", "series") } ?: "series"
        val lookups = mutableListOf<Lookup>()
        val seen = HashSet<String>()
        // `count` numbers episodes and `index` numbers seasons; both start at the offset.
        var count = ordinalOffset
        var index = ordinalOffset
        pagination.paginateRich(config, type, mapOf("movie_id" to series.providerId)) { row ->
            if (flag(row, "is_season") && flag(row, "is_episode")) {
                incompatible(row, "series-kind-conflict", arrayOf("exclusive_season_or_episode"))
            }
            val variant = StalkerVariants.season(row)
            val inline = StalkerVariants.inlineFields.plus("seasons").any(row::hasArray)
            if (variant == StalkerVariants.SeasonStrategy.EPISODE) {
                // These rows cannot be skipped per season, so a resume request is rejected instead
                // of importing episodes twice.
                if (resume.isNotEmpty()) incompatible(row, "series-resume-restart", arrayOf("lookup_season_variant"))
                val seasonId = row.value("season_id")
                val season = number(row, "season_number", "season") ?: -2
                val sourceId = row.value("episode_id", "id")
                val episode = number(row, "episode", "episode_num", "series_number")
                // The reference uses `season_id`, then "number:N", then "unknown".
                val reference = stableKey("stalker-season-ref", series.key,
                    seasonId.ifBlank { if (season >= 0) "number:$season" else "unknown" })
                if (sourceId.isBlank() && episode == null) {
                    incompatible(row, "series-episodes", arrayOf("episode_id_or_number"))
                }
                sink.item(CatalogItem(
                    stableKey("stalker-direct-episode", series.key, reference,
                        sourceId.ifBlank { "number:$episode" }),
                    sourceId, series.categoryKey, "", name = row.value("name", "title").ifBlank {
                        if (episode != null) "Episódio $episode" else "Episódio sem número indicado"
                    }, kind = ContentKind.EPISODE, ordinal = count++,
                    playback = row.value("cmd", "url"), parentKey = series.key,
                    season = season, episode = episode ?: -2,
                    description = row.value("description", "plot"),
                    poster = row.value("cover", "screenshot_uri", "poster"),
                    stalker = StalkerInfo(type, type, reference, episode?.toString() ?: "",
                        episodeKnown = episode != null, seasonId = seasonId),
                    adult = AdultContent.identified(row, row.value("name", "title")),
                ))
                variant("direct-episodes-$type")
                return@paginateRich
            }
            if (inline) {
                if (resume.isNotEmpty()) incompatible(row, "series-resume-restart", arrayOf("lookup_season_variant"))
                val id = row.value("season_id", "id")
                // `seen` is shared with the season-reference path, so a non-blank season id may
                // appear only once across both. Blank ids are not tracked.
                if (id.isNotBlank() && !seen.add(id)) incompatible(row, "series-seasons", arrayOf("unique_season_id"))
                if (index >= 1_000) throw ProviderFailure(ProviderFailure.Reason.UNSUPPORTED, stage = "series-seasons-limit")
                count += inlineEpisodes(row, series, ordinalSink(sink, count), true, index++)
                return@paginateRich
            }
            val id = row.value("season_id", "id")
            val season = seasonNumber(row)
            // A blank id is always rejected. A non-blank id still needs a `season_id` key, an
            // `is_season` flag or a non-negative season number.
            if (id.isBlank() || !row.containsKey("season_id") && !flag(row, "is_season") && season < 0) {
                incompatible(row, "series-seasons", arrayOf("season_id_or_id", "series_or_confirmed_season"))
            }
            val reference = stableKey("stalker-season-ref", series.key, id)
            // A resumed season gets no season item, no episode fetch and no entry in `seen`, and
            // `index` does not advance for it.
            if (reference in resume) {
                variant("season-id-resumed")
                return@paginateRich
            }
            sink.season(CatalogItem(stableKey("stalker-season", series.key, id), id, series.categoryKey, "",
                name = row.value("name", "title").ifBlank {
                    if (season >= 0) "Temporada $season" else "Temporada sem número indicado"
                }, kind = ContentKind.SEASON, ordinal = index++, parentKey = series.key,
                season = season, description = row.value("description", "plot"),
                poster = row.value("cover", "screenshot_uri", "poster"),
                stalker = StalkerInfo(type, type, reference),
                adult = AdultContent.identified(row, row.value("name", "title")),
            ))
            // Episodes are requested by `video_id` when present, otherwise by the series' provider
            // id.
            val video = row.value("video_id").ifBlank { series.providerId }
            if (seen.add(id)) {
                // Caps season lookups at 1,000.
                if (lookups.size >= 1_000) {
                    throw ProviderFailure(ProviderFailure.Reason.UNSUPPORTED, stage = "series-seasons-limit")
                }
                lookups += Lookup(id, video, season, reference)
            } else {
                incompatible(row, "series-seasons", arrayOf("unique_season_id"))
            }
        }
        // Runs only after the first pagination has finished. The reference passed to
        // `onSeasonComplete` is the value checked against `resume`, so a caller can store it to
        // skip that season on a later run.
        lookups.forEach { season ->
            variant("season-id-$type")
            pagination.paginateRich(config, type, mapOf("movie_id" to season.video, "season_id" to season.id)) { row ->
                val sourceId = row.value("id", "episode_id")
                // The episode number keys are tried in a different order than on the direct path.
                val episode = number(row, "episode", "series_number", "episode_num", "number")
                if (sourceId.isBlank() && episode == null) {
                    incompatible(row, "series-episodes", arrayOf("episode_id_or_number"))
                }
                // Like direct episodes, this key falls back from the source id to the episode
                // number, so it does not depend on the episode's position.
                sink.item(CatalogItem(stableKey("stalker-episode", series.key, season.id, sourceId.ifBlank { "number:$episode" }),
                    sourceId, series.categoryKey, "",
                    name = row.value("name", "title").ifBlank {
                        if (episode != null) "Episódio $episode" else "Episódio sem número indicado"
                    }, kind = ContentKind.EPISODE, ordinal = count++, playback = row.value("cmd", "url"),
                    parentKey = series.key, season = season.number, episode = episode ?: -2,
                    description = row.value("description", "plot"),
                    poster = row.value("cover", "screenshot_uri", "poster"),
                    stalker = StalkerInfo(type, type, season.reference, episode?.toString() ?: "", episodeKnown = episode != null, seasonId = season.id),
                    adult = AdultContent.identified(row, row.value("name", "title")),
                ))
            }
            onSeasonComplete(season.reference)
        }
        // With offset 10 and four episodes emitted, `count` ends at 14 and the report holds 4.
        // Season items, which advance `index`, are not counted.
        return ImportReport(count - ordinalOffset)
    }
}
