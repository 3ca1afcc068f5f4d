/*
 * Implements a provider for Stalker-style portals: catalogue import, category paging, whole-list
 * live channel scans, series selector probing, movie synopsis, stream and replay resolution, and
 * programme guide import. Every portal call goes through StalkerSession, and JSON answers are
 * streamed through richRows. richRows parses records with StalkerJson and hands them to a callback
 * one at a time, adding body-read, callback and parsing time to the metrics found in the coroutine
 * context. Row helpers check fields and write categories, items or programmes to the given sink,
 * and reject bad data as a ProviderFailure with a reason and a stage. Concurrent sets and a map
 * keyed by the session identity keep per-session state across calls.
 */
package pt.liga.iptv.providers

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.MalformedJsonException
import java.io.EOFException
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.delay
import okhttp3.HttpUrl
import okhttp3.Response
import pt.liga.iptv.domain.CatalogItem
import pt.liga.iptv.domain.CatalogSink
import pt.liga.iptv.domain.Category
import pt.liga.iptv.domain.ContentKind
import pt.liga.iptv.domain.ImportReport
import pt.liga.iptv.domain.Module
import pt.liga.iptv.domain.PlaybackRequest
import pt.liga.iptv.domain.Programme
import pt.liga.iptv.domain.ProgrammeSink
import pt.liga.iptv.domain.Provider
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.ReplaySupport
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.domain.StalkerInfo
import pt.liga.iptv.domain.safeEvidenceLine
import pt.liga.iptv.domain.stableKey

/**
 * Session, authentication and portal requests are delegated to StalkerSession, which shares the
 * transport and the cadence. By default the import directory is a fresh folder named with a random
 * UUID under the system temp directory, so two instances never share it unless a caller passes the
 * same directory.
 */
class StalkerProvider(private val http: HttpTransport, private val cadence: PortalCadence = PortalCadence(http),importDirectory: File = File(System.getProperty("java.io.tmpdir"), "liga-stalker-${UUID.randomUUID()}")) : Provider {
    companion object {
        /**
         * Re-exports the profile field names defined by StalkerRequestShape.
         */
        val PROFILE_FIELDS: Set<String> = StalkerRequestShape.PROFILE_FIELDS

        /** Guide times in seconds (below 10^10) become milliseconds; blank, zero or negative give null. */
        internal fun archivedGuideDayTime(value: String): Long? =
            value.toLongOrNull()?.takeIf { it > 0L }?.let { raw -> if (raw < 10_000_000_000L) 1000 * raw else raw }

        /**
         * Each value is followed by a zero byte, so adjacent fields cannot run together:
         * ("ab","c") and ("a","bc") feed different byte sequences to the digest.
         */
        internal fun stableGlobalLiveSnapshotAdd(digest: MessageDigest, value: String) {
            digest.update(value.toByteArray(Charsets.UTF_8))
            digest.update(0)
        }
    }

    /**
     * Reports the interval that the shared PortalCadence is configured with.
     */
    val cadenceIntervalMs: Long get() = cadence.configuredIntervalMs

    /**
     * Owns the import directory used while parsing rows; cleanup() hands that directory back to
     * StalkerJson for removal.
     */
    private val richJson = StalkerJson(importDirectory)
    fun cleanup() = richJson.cleanup()

    /**
     * Paged listings reuse richRows with get_ordered_list, so each page gets the same streaming
     * parse, error mapping and metrics as a single request.
     */
    private val pagination = StalkerPagination { config, module, parameters, emit ->
        richRows(config, module, "get_ordered_list", parameters, emit)
    }

    /**
     * Internal so that StalkerCategoryItemProcessor can parse inline episodes with the same parser
     * that episodes() uses.
     */
    internal val seriesParser = StalkerSeriesParser(pagination)

    private val portalSession = StalkerSession(http, cadence)

    suspend fun session(config: SourceConfig): SourceConfig = portalSession.session(config)

    fun artworkHeaders(config: SourceConfig, url: HttpUrl): Map<String, String> = portalSession.playbackHeaders(config, url)

    override suspend fun verify(config: SourceConfig): SourceConfig = portalSession.verify(config)

    override suspend fun authenticate(config: SourceConfig): SourceConfig = portalSession.authenticate(config)

    private fun sessionKey(config: SourceConfig): String = StalkerSessionIdentity.key(config)
    /**
     * Session keys whose integral global scan has been marked verified; after that, every later
     * claim for the key succeeds.
     */
    private val verifiedIntegralGlobals = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    /**
     * True if the session is already verified; otherwise true only for the first claim of the key.
     * Example: for a new key the first call returns true, and a second call returns false unless
     * markIntegralGlobalVerified ran in between.
     */
    fun claimIntegralGlobalAttempt(config: SourceConfig): Boolean = sessionKey(config) in verifiedIntegralGlobals || claimGlobalAttempt(config)
    fun markIntegralGlobalVerified(config: SourceConfig) {
        verifiedIntegralGlobals += sessionKey(config)
    }

    /**
     * One entry per session key; Set.add returning false turns every claim after the first into a
     * refusal.
     */
    private val globalAttempts = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    fun claimGlobalAttempt(config: SourceConfig): Boolean = globalAttempts.add(sessionKey(config))

    /**
     * refresh defaults to true; only replaySupport passes false when it reads the profile.
     */
    private suspend fun <T> portal(config: SourceConfig, module: String, action: String, parameters: Map<String, String>, refresh: Boolean = true, read: suspend (Response) -> T): T = portalSession.portal(config, module, action, parameters, refresh, read)
    /**
     * Parsing time is what remains after body reads and callbacks are taken from the total elapsed
     * time, clamped at zero. Example: 100 ms elapsed, 30 ms reading and 50 ms in callbacks leaves
     * 20 ms of parsing.
     */
    private suspend fun richRows(config: SourceConfig, module: String, action: String, parameters: Map<String, String> = emptyMap(), emit: suspend (StalkerRow) -> Unit): PageInfo = portal(config, module, action, parameters) { response ->
        val reads = Ref.LongRef()
        val callbacks = Ref.LongRef()
        val reachedEnd = Ref.BooleanRef()
        val started = System.nanoTime()
        val metrics = coroutineContext[StalkerObservation.Key]?.metrics
        // The portal answer is expected to carry a body; the non-null assertion fails the read
        // otherwise.
        val body = response.body!!
        val stream = body.byteStream()
        // Times the body reads and notes when the stream has run out.
        val counted = RichRowsBodyStream(reads, reachedEnd, stream)
        try {
            // Uses the charset from the Content-Type header when one is given and falls back to
            // UTF-8.
            val charset = body.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
            // use closes the JsonReader and, through it, the counted stream even when parsing
            // fails.
            JsonReader(StalkerLiteralReader(counted.reader(charset))).use { reader ->
                richJson.records(reader) { row -> row.emitRowTimed(metrics, module, action, emit, callbacks) }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: ProviderFailure) {
            throw error
        } catch (_: MalformedJsonException) {
            throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "series-json")
        } catch (error: EOFException) {
            // An EOF after the stream reported its end means the JSON was cut short and is
            // reported as FORMAT; an EOF without that signal stays an I/O error.
            if (reachedEnd.element) throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "series-json") else throw error
        } catch (error: IOException) {
            throw error
        } catch (_: Exception) {
            // Any other parser or callback exception, apart from ProviderFailure, becomes a FORMAT
            // failure at the series-json stage.
            throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "series-json")
        } finally {
            // Runs on success and on failure, so partial requests still add their timings.
            if (metrics != null) {
                metrics.bodyReadNs += reads.element
                metrics.callbackNs += callbacks.element
                metrics.parsingNs += (System.nanoTime() - started - reads.element - callbacks.element).coerceAtLeast(0L)
            }
        }
    }
    /**
     * Adapts richRows for callers that only need the plain field map of each row.
     */
    private suspend fun rows(config: SourceConfig, module: String, action: String, parameters: Map<String, String> = emptyMap(), emit: suspend (Map<String, String>) -> Unit): PageInfo = richRows(config, module, action, parameters) { it.emitRowFields(emit) }

    internal fun classify(row: StalkerRow, module: Module): ContentKind = StalkerVariants.kind(row, module)

    /**
     * Reads archive or tv_archive and compares it case-insensitively with 1, true or yes; an empty
     * or any other value gives false.
     */
    internal fun archiveFlag(row: Map<String, String>): Boolean = row.value("archive", "tv_archive").lowercase() in setOf("1", "true", "yes")

    internal fun archiveFlag(row: StalkerRow): Boolean = archiveFlag(row.fields)

    override suspend fun catalog(config: SourceConfig, module: Module, sink: CatalogSink): ImportReport {
        // Maps each module to the portal type used as the request module (itv, vod or series).
        val type = when (module) { Module.LIVE -> "itv"; Module.MOVIES -> "vod"; Module.SERIES -> "series" }
        val action = if (module == Module.LIVE) "get_genres" else "get_categories"
        val ordinal = Ref.IntRef()
        // Categories are written before items; the shared ordinal counts up from 0 for each
        // category kept.
        rows(config, type, action) { catalogRow(it, sink, this, module, ordinal) }
        // The running id is the item ordinal, a part of the stable key and the final count, so one
        // provider id at two positions gets two different keys.
        var id = 0
        pagination.paginateRich(config, type, mapOf("category" to "*", "genre" to "*")) { row ->
            val providerId = row.value("id", "movie_id", "series_id", "ch_id")
            val title = row.value("name", "title")
            // One row without an id or title aborts the whole import.
            if (providerId.isEmpty() || title.isEmpty()) throw ProviderFailure(ProviderFailure.Reason.FORMAT)
            val categoryId = row.value("tv_genre_id", "category_id", "genre_id")
            val kind = classify(row, module)
            val playable = row.value("cmd", "url")
            // Live channels must carry a playable cmd or url; other kinds may have none.
            if (kind == ContentKind.LIVE && playable.isBlank()) throw ProviderFailure(ProviderFailure.Reason.FORMAT)
            sink.item(
                CatalogItem(
                    stableKey("stalker", module.name, providerId, id.toString()),
                    providerId,
                    categoryKey(module, categoryId),
                    row.value("category_name", "genre_name").ifBlank { "Sem categoria" },
                    title,
                    kind,
                    id++,
                    playable,
                    epgId = row.value("xmltv_id", "epg_id").ifBlank { providerId },
                    description = row.value("description", "plot"),
                    poster = row.value("screenshot_uri", "cover", "logo", "icon"),
                    stalker = StalkerInfo(type, type, archiveAvailable = archiveFlag(row)),
                    adult = AdultContent.identified(row, title, row.value("category_name", "genre_name"))
                )
            )
        }
        // The item count equals the next ordinal, since id rose once per item written.
        return ImportReport(id)
    }

    /**
     * Category ids that isVirtualCategory flags go to virtual and are never emitted; emit receives
     * each real category with its raw portal id.
     */
    suspend fun categories(config: SourceConfig, module: Module, virtual: (String) -> Unit = {}, emit: suspend (Category, String) -> Unit) {
        val type = when (module) { Module.LIVE -> "itv"; Module.MOVIES -> "vod"; Module.SERIES -> "series" }
        val ordinal = Ref.IntRef()
        rows(config, type, if (module == Module.LIVE) "get_genres" else "get_categories") { row ->
            categoryRow(row, virtual, emit, this, module, ordinal)
        }
    }

    data class GlobalLiveSnapshot(val items: Int, val counts: Map<String, Int>, val samples: Map<String, List<Pair<String, String>>>, val reportedTotal: Int? = null)
    data class GlobalLiveRecoveryProof(val items: Int, val digest: String, val categoryCount: Int)

    /**
     * Counts and sample lists are pre-filled for every allowed category, so getValue in
     * globalLiveChannelItem always finds an entry; rows of any other category throw before
     * reaching it.
     */
    suspend fun globalLiveChannels(config: SourceConfig, allowedCategories: Set<String>, sink: CatalogSink, allowPartial: Boolean = false): GlobalLiveSnapshot {
        /**
         * Without allowed categories no row could be accepted, so the call fails before any
         * request.
         */
        if (allowedCategories.isEmpty()) throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "get_all_channels")
        val counts = allowedCategories.associateWith { 0 }.toMutableMap()
        val samples = allowedCategories.associateWith { ArrayList<Pair<String, String>>(3) }.toMutableMap()
        val channelIds = HashSet<String>()
        val page = rows(config, "itv", "get_all_channels") { source ->
            globalLiveChannelItem(source, allowedCategories, channelIds, counts, samples, sink)
        }
        /**
         * A listing with no accepted channels counts as a pagination failure.
         */
        if (channelIds.isEmpty()) throw ProviderFailure(ProviderFailure.Reason.PAGINATION, stage = "get_all_channels")
        /**
         * Example: a reported total of 100 with 98 channels seen passes only when allowPartial is
         * true, while a total of 97 with 98 seen always fails.
         */
        val total = page.total
        // A reported total below the rows seen, or any other mismatch when partial
        // results are not allowed, means the listing was incomplete.
        if (total != null && (total < channelIds.size || !allowPartial && total != channelIds.size)) throw ProviderFailure(ProviderFailure.Reason.PAGINATION, stage = "get_all_channels")
        return GlobalLiveSnapshot(channelIds.size, counts, samples, page.total)
    }

    /**
     * Each row's id, group, name, playback and EPG id are hashed in arrival order, so the same
     * listing in the same order always gives the same digest and any change in content or order
     * changes it.
     */
    suspend fun stableGlobalLiveSnapshot(config: SourceConfig, advertised: Map<String, String>, sink: CatalogSink): GlobalLiveRecoveryProof {
        val ids = HashSet<String>()
        val categories = HashSet<String>()
        val digest = MessageDigest.getInstance("SHA-256")
        val items = Ref.IntRef()
        val page = rows(config, "itv", "get_all_channels") { source ->
            stableGlobalLiveSnapshotInfo(source, ids, items, advertised, categories, sink, digest)
        }
        // Fails when no channel was accepted, or when the portal reports a total that differs from
        // the channels counted.
        if (items.element == 0 || page.total != null && page.total != items.element) throw ProviderFailure(ProviderFailure.Reason.PAGINATION, stage = "live-global-incomplete")
        // Masking with 255 turns each signed byte into 0..255, giving exactly two hex digits per
        // byte.
        return GlobalLiveRecoveryProof(items.element, digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }, categories.size)
    }

    /**
     * Requests page 0 of the category and, if that page is empty while rows are expected, retries
     * with page 1. Returns true only when the total equals expectedCount, the page has rows
     * whenever expectedCount is above zero, and the leading samples match firstItems. Example:
     * with two firstItems, only the first two of the up to three samples are compared.
     */
    suspend fun verifyGlobalLiveCategory(config: SourceConfig, remoteCategory: String, expectedCount: Int, firstItems: List<Pair<String, String>>): Boolean {
        val first = ArrayList<Pair<String, String>>(3)
        val sink = GlobalLiveCategorySampleSink(first)
        var page = categoryPage(config, Module.LIVE, remoteCategory, 0, 0, sink)
        if (page.rows == 0 && expectedCount > 0) {
            // Samples from the empty first attempt are dropped so that only the retried page is
            // compared.
            first.clear()
            page = categoryPage(config, Module.LIVE, remoteCategory, 1, 0, sink)
        }
        return !(page.total != expectedCount || expectedCount != 0 && page.rows <= 0 || first.take(firstItems.size) != firstItems)
    }

    /**
     * Markers encoded into the selector string that seriesGlobalSelector returns and
     * seriesGlobalParams decodes.
     */
    private object SeriesGlobal {
        const val PAGE_ONE = "__liga_series_page1__:"
        const val UNFILTERED = "__liga_series_unfiltered__"
        const val CATEGORY_ONLY = "__liga_series_category_only__:"
    }

    /**
     * Example: PAGE_ONE + CATEGORY_ONLY + "*" at page 0 gives p=1 and category=*. A plain "7" at
     * page 2 gives p=2, category=7 and genre=7. UNFILTERED sends only p.
     */
    private fun seriesGlobalParams(value: String, page: Int): Map<String, String> {
        val pageOne = value.startsWith(SeriesGlobal.PAGE_ONE)
        val category = if (pageOne) value.removePrefix(SeriesGlobal.PAGE_ONE) else value
        val base = mapOf("p" to (page + if (pageOne) 1 else 0).toString())
        return when {
            category == SeriesGlobal.UNFILTERED -> base
            category.startsWith(SeriesGlobal.CATEGORY_ONLY) -> base + ("category" to category.removePrefix(SeriesGlobal.CATEGORY_ONLY))
            else -> base + mapOf("category" to category, "genre" to category)
        }
    }

    /**
     * Tries each candidate at page 0 and then page 1, and returns the first one whose page has
     * rows and whose total, if given, is not below the row count. A success on page 1 is returned
     * with the PAGE_ONE prefix so that later calls shift their page numbers.
     */
    suspend fun seriesGlobalSelector(config: SourceConfig, advertised: String): String {
        val candidates = listOf(
            advertised,
            SeriesGlobal.CATEGORY_ONLY + advertised,
            SeriesGlobal.CATEGORY_ONLY + "*",
            SeriesGlobal.CATEGORY_ONLY + "0",
            SeriesGlobal.UNFILTERED
        ).distinct()
        var lastFailure: ProviderFailure? = null
        var reachedPortal = false
        // The try is the body of the inner page loop, so break leaves only that loop and moves on
        // to the next candidate.
        for (candidate in candidates) for (page in 0..1) try {
            val rows = Ref.IntRef()
            val info = richRows(config, "series", "get_ordered_list", seriesGlobalParams(candidate, page)) { it.seriesGlobalProbe(rows) }
            reachedPortal = true
            val total = info.total
            if (rows.element > 0 && (total == null || total >= rows.element)) {
                return if (page == 0) candidate else SeriesGlobal.PAGE_ONE + candidate
            }
        } catch (error: ProviderFailure) {
            // Authentication, configuration and storage failures would fail every candidate alike,
            // so they end the probe at once.
            if (error.reason in setOf(ProviderFailure.Reason.AUTH, ProviderFailure.Reason.INVALID_CONFIG, ProviderFailure.Reason.STORAGE)) throw error
            lastFailure = error
            break
        }
        // The last failure is thrown only if no request ever reached the portal; if the portal
        // answered but no candidate had rows, advertised is returned unchanged.
        if (!reachedPortal) lastFailure?.let { throw it }
        return advertised
    }

    data class BrowsePage(val rows: Int, val total: Int?, val pageSize: Int?, val digest: String, val filterConfirmed: Boolean = false)

    /**
     * A category of "*" makes the page global by default. For global pages the filter counts as
     * confirmed only when the first row carries the requested category; otherwise the check is
     * done row by row in the processor.
     */
    suspend fun categoryPage(config: SourceConfig, module: Module, category: String, page: Int, offset: Int, sink: CatalogSink, global: Boolean = category == "*"): BrowsePage {
        val type = when (module) { Module.LIVE -> "itv"; Module.MOVIES -> "vod"; Module.SERIES -> "series" }
        val rows = Ref.IntRef()
        val filterConfirmed = Ref.BooleanRef()
        filterConfirmed.element = !global
        /**
         * Digest of id and cmd pairs in row order, giving a fingerprint of the page's contents.
         */
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        /**
         * Global series pages use the decoded selector parameters; every other page sends the
         * category as both category and genre.
         */
        val parameters = if (module == Module.SERIES && global) seriesGlobalParams(category, page) else mapOf("p" to page.toString(), "category" to category, "genre" to category)
        val processor = StalkerCategoryItemProcessor(filterConfirmed, global, category, module, digest, this, offset, rows, type, sink)
        val info = richRows(config, type, "get_ordered_list", parameters) { row ->
            if (global && rows.element == 0) {
                filterConfirmed.element = row.value("tv_genre_id", "category_id", "genre_id").equals(category, ignoreCase = false)
            }
            processor.process(row)
        }
        /**
         * A negative total, or a page size of zero or less on a page with rows, is treated as
         * broken pagination.
         */
        if (info.total?.let { it < 0 } == true || (info.pageSize?.let { it <= 0 } == true && rows.element > 0)) throw ProviderFailure(ProviderFailure.Reason.PAGINATION, stage = "category-page")
        /**
         * A page with no rows never reports a confirmed filter.
         */
        return BrowsePage(rows.element, info.total, info.pageSize, digest.digest().joinToString("") { "%02x".format(it) }, filterConfirmed.element && rows.element > 0)
    }

    internal fun categoryKey(module: Module, category: String): String = stableKey("stalker-category", module.name, category)

    /**
     * Delegates to the series parser with its default arguments.
     */
    override suspend fun episodes(config: SourceConfig, series: CatalogItem, sink: CatalogSink): ImportReport =
        seriesParser.episodes(config, series, sink)

    /**
     * Passes the resume set, the per-season callback and the ordinal offset on to the series
     * parser.
     */
    suspend fun resumeEpisodes(config: SourceConfig, series: CatalogItem, sink: CatalogSink, resume: Set<String>, onSeasonComplete: (suspend (String) -> Unit), ordinalOffset: Int = 0): ImportReport =
        seriesParser.episodes(config, series, sink, resume, onSeasonComplete, ordinalOffset)

    /**
     * Only movies with a provider id are looked up; the plot is taken from the first matching
     * field, trimmed and cut to at most 3000 characters.
     */
    override suspend fun movieSynopsis(config: SourceConfig, item: CatalogItem): String {
        if (item.kind != ContentKind.MOVIE || item.providerId.isBlank()) return ""
        val row = portalSession.record(config, "vod", "get_info", mapOf("movie_id" to item.providerId))
        return row.value("js.info.plot", "js.info.description", "js.plot", "js.description", "info.plot", "info.description", "plot", "description")
            .trim()
            .take(3000)
    }

    private val streamResolver = StalkerStreamResolver(portalSession)

    /**
     * Replay answers per session key; a cached value skips the profile request.
     */
    private val replaySupportCache = ConcurrentHashMap<String, Boolean>()

    @Throws(ProviderFailure::class)
    override suspend fun resolve(config: SourceConfig, item: CatalogItem): PlaybackRequest = streamResolver.resolve(config, item)

    /**
     * Reads the profile without a refresh. Replay counts as available when the archive duration is
     * above zero or the archive or tv_archive flag is "1" in any letter case.
     */
    override suspend fun replaySupport(config: SourceConfig): ReplaySupport {
        replaySupportCache[sessionKey(config)]?.let { return if (it) ReplaySupport.AVAILABLE else ReplaySupport.UNSUPPORTED }
        return try {
            val active = portalSession.active(portalSession.session(config))
            val record = portalSession.record(active, "stb", "get_profile", StalkerRequestShape.profileParams(active), false)
            val duration = record.value("js.tv_archive_duration", "tv_archive_duration").toLongOrNull() ?: 0L
            val available = duration > 0L ||
                record.value("js.archive", "archive").equals("1", true) ||
                record.value("js.tv_archive", "tv_archive").equals("1", true)
            replaySupportCache[sessionKey(config)] = available
            if (available) ReplaySupport.AVAILABLE else ReplaySupport.UNSUPPORTED
        } catch (error: CancellationException) {
            throw error
        } catch (error: ProviderFailure) {
            // Only answers that prove the portal lacks replay are remembered.
            if (error.reason in setOf(ProviderFailure.Reason.UNSUPPORTED, ProviderFailure.Reason.EMPTY, ProviderFailure.Reason.FORMAT)) {
                replaySupportCache[sessionKey(config)] = false
            }
            ReplaySupport.UNSUPPORTED
        } catch (_: Exception) {
            ReplaySupport.UNSUPPORTED
        }
    }

    /**
     * Day bounds are midnight to midnight in the system time zone. At most two pages are read,
     * stopping on an empty page or once 96 programmes are kept, and the result is ordered by start
     * time.
     */
    suspend fun archivedGuideDay(config: SourceConfig, channelId: String, day: LocalDate): List<Programme> {
        if (channelId.isBlank()) return emptyList()
        val zone = ZoneId.systemDefault()
        val from = day.atStartOfDay(zone).toInstant().toEpochMilli()
        val until = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val now = System.currentTimeMillis()
        // Keyed by start time, so a repeated slot keeps its first programme.
        val found = LinkedHashMap<Long, Programme>()
        for (page in 0 until 2) {
            val parameters = mapOf("ch_id" to channelId, "date" to day.toString(), "p" to page.toString())
            val info = rows(config, "epg", "get_simple_data_table", parameters) { row ->
                archivedGuideRow(row, found, channelId, from, until, now)
            }
            if (info.rows == 0 || found.size >= 96) break
        }
        return found.values.sortedWith(ProgrammeByStart())
    }

    /**
     * The programme's UTC date is searched first and then the day before and after, so programmes
     * near midnight are still found. Each date reads up to four pages, and an empty page ends that
     * date.
     */
    private suspend fun recordedArchiveCommand(config: SourceConfig, item: CatalogItem, programme: Programme): String? {
        val utcDate = Instant.ofEpochMilli(programme.startsAt).atZone(ZoneOffset.UTC).toLocalDate()
        for (date in listOf(utcDate, utcDate.minusDays(1), utcDate.plusDays(1))) {
            for (page in 0 until 4) {
                val archiveCommand = Ref.ObjectRef<String?>()
                val parameters = mapOf("ch_id" to item.providerId, "date" to date.toString(), "p" to page.toString())
                val info = rows(config, "epg", "get_simple_data_table", parameters) { row ->
                    recordedArchiveCommandRow(row, item, programme, archiveCommand)
                }
                // Stops at the first page that yields a command.
                archiveCommand.element?.let { return it }
                if (info.rows == 0) break
            }
        }
        return null
    }

    @Throws(ProviderFailure::class)
    override suspend fun resolveReplay(config: SourceConfig, item: CatalogItem, programme: Programme): PlaybackRequest {
        if (item.kind != ContentKind.LIVE || item.providerId.isBlank()) {
            throw ProviderFailure(ProviderFailure.Reason.UNSUPPORTED, stage = "replay-channel")
        }
        // Example: startsAt 999 ms gives begin 0 and is rejected, as is any programme whose end is
        // still in the future.
        val begin = programme.startsAt / 1000
        val end = programme.endsAt / 1000
        if (begin <= 0L || end <= begin || programme.endsAt > System.currentTimeMillis()) {
            throw ProviderFailure(ProviderFailure.Reason.UNSUPPORTED, stage = "replay-janela")
        }
        // Unsupported, empty and format failures, and HTTP 404 or 405, are read as no recording
        // and end in the replay-sem-gravacao failure; other failures propagate.
        val archiveCommand = try {
            recordedArchiveCommand(config, item, programme)
        } catch (error: CancellationException) {
            throw error
        } catch (error: ProviderFailure) {
            when (error.reason) {
                ProviderFailure.Reason.UNSUPPORTED, ProviderFailure.Reason.EMPTY, ProviderFailure.Reason.FORMAT -> null
                ProviderFailure.Reason.HTTP -> if (error.httpCode == 404 || error.httpCode == 405) null else throw error
                else -> throw error
            }
        } ?: throw ProviderFailure(ProviderFailure.Reason.UNSUPPORTED, stage = "replay-sem-gravacao")
        // Asks the portal to turn the archive command into a playable link.
        val record = portalSession.record(
            config, "tv_archive", "create_link",
            mapOf("cmd" to archiveCommand, "forced_storage" to "0", "disable_ad" to "0", "download" to "0")
        )
        val raw = record.value("js.cmd", "cmd", "js.url", "url", "js.data.cmd", "js.data.url")
        // Strips the player prefix that portals put before the stream address.
        val url = Regex("(?i)^(?:ffmpeg|ffrt[23]?|auto)\\s+").replaceFirst(raw.trim(), "").trim()
        val target = try {
            checkedUrl(url)
        } catch (_: ProviderFailure) {
            throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "replay-create-link")
        }
        // Playback headers are built by the session for the resolved target.
        return PlaybackRequest(target.toString(), portalSession.playbackHeaders(config, target))
    }

    /**
     * The interface variant takes the portal path with no per-channel fallback list.
     */
    override suspend fun epg(config: SourceConfig, sink: ProgrammeSink): ImportReport = epg(config, sink, null)
    /**
     * A configured EPG URL is read as XMLTV. Otherwise the portal guide is requested globally up
     * to three times and then per channel, and the call fails as EMPTY when no programme was
     * written.
     */
    suspend fun epg(config: SourceConfig, sink: ProgrammeSink, liveChannelIds: (suspend () -> List<String>)?, probeTarget: ((List<String>) -> String?)? = null): ImportReport {
        if (config.epgUrl.isNotBlank()) {
            val url = checkedUrl(config.endpoint)
            val epgUrl = checkedUrl(config.epgUrl)
            // Source headers go only to an EPG URL with the same origin as the endpoint; other
            // hosts get none.
            val headers = if (sameOrigin(url, epgUrl)) config.headers else emptyMap()
            return http.read(config.epgUrl, headers) { feedEpg(sink, it) }
        }
        val count = Ref.IntRef()
        val measured = coroutineContext[StalkerObservation.Key]?.metrics
        var diagnostic = ""

        suspend fun programme(row: Map<String, String>, channel: String): Boolean {
            // Missing, non-positive or overflowing values give 0; values below 10^10 are seconds
            // and are multiplied by 1000. Example: 1_000 becomes 1_000_000 ms.
            fun epoch(vararg names: String): Long {
                val seconds = row.value(*names).toLongOrNull() ?: return 0
                return when {
                    seconds <= 0 || seconds > Long.MAX_VALUE / 1_000 -> 0
                    seconds < 10_000_000_000 -> seconds * 1_000
                    else -> seconds
                }
            }

            val start = epoch("start_timestamp", "start", "start_time")
            val end = epoch("stop_timestamp", "end_timestamp", "end", "stop", "end_time")
            val title = row.value("name", "title")
            val originalId = row.value("ch_id", "channel_id").ifBlank { channel }
            // Possible channel ids for probeTarget to choose from; blanks and repeats are dropped,
            // and a null choice keeps the original id.
            val candidates = listOf(
                originalId,
                channel,
                row.value("channel_id"),
                row.value("xmltv_id"),
                row.value("epg_id"),
                row.value("channel_name", "ch_name")
            ).filter { it.isNotBlank() }.distinct()
            val id = probeTarget?.invoke(candidates) ?: originalId
            // Only rows with a positive start, a later end, an id and a title are written and
            // counted.
            if (start > 0 && end > start && id.isNotBlank() && title.isNotBlank()) {
                sink.programme(Programme(id, start, end, title, row.value("descr", "description")))
                count.element++
                return true
            }
            coroutineContext[StalkerObservation.Key]?.metrics?.operation("itv.get_epg_info.skipped")?.let { it.rows++ }
            return false
        }

        // Returns the number of programmes written and the first bytes of the answer, up to 256,
        // as UTF-8 text for the diagnostic.
        suspend fun readGlobal(period: String, channelId: String? = null): Pair<Int, String> {
            val parsed = Ref.IntRef()
            val prefix = ByteArray(256)
            val prefixLength = Ref.IntRef()
            val parameters = if (channelId == null) mapOf("period" to period) else mapOf("period" to period, "ch_id" to channelId)
            portal(config, "itv", "get_epg_info", parameters) { response ->
                val stream = response.body!!.byteStream()
                // Keeps the first bytes of the answer for the failure diagnostic.
                val guard = object : InputStream() {
                    override fun read(): Int {
                        val value = stream.read()
                        if (value >= 0 && prefixLength.element < prefix.size) prefix[prefixLength.element++] = value.toByte()
                        return value
                    }

                    // Copies only what still fits. Example: with 200 bytes kept and 100 read, 56
                    // more are copied.
                    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
                        val size = stream.read(buffer, offset, length)
                        if (size > 0 && prefixLength.element < prefix.size) {
                            val copied = minOf(size, prefix.size - prefixLength.element)
                            buffer.copyInto(prefix, prefixLength.element, offset, offset + copied)
                            prefixLength.element += copied
                        }
                        return size
                    }

                    override fun close() = stream.close()
                }
                try {
                    JsonReader(StalkerLiteralReader(guard.reader(Charsets.UTF_8))).use { reader ->
                        suspend fun walk(reader: JsonReader, depth: Int, channel: String) {
                            // Nesting deeper than four levels is treated as a format error.
                            if (depth > 4) throw ProviderFailure(ProviderFailure.Reason.FORMAT)
                            when (reader.peek()) {
                                JsonToken.BEGIN_ARRAY -> {
                                    reader.beginArray()
                                    while (reader.hasNext()) {
                                        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                            val row = reader.record()
                                            if (programme(row, channel)) parsed.element++
                                        } else {
                                            reader.skipValue()
                                            coroutineContext[StalkerObservation.Key]?.metrics?.operation("itv.get_epg_info.skipped")?.let { it.rows++ }
                                        }
                                    }
                                    reader.endArray()
                                }
                                JsonToken.BEGIN_OBJECT -> {
                                    reader.beginObject()
                                    while (reader.hasNext()) {
                                        val key = reader.nextName()
                                        // Only wrappers and channel-keyed groups hold programmes.
                                        if (key !in setOf("js", "data") && key.toLongOrNull() == null) {
                                            reader.skipValue()
                                            continue
                                        }
                                        walk(reader, depth + 1, if (key.toLongOrNull() == null) channel else key)
                                    }
                                    reader.endObject()
                                }
                                else -> throw ProviderFailure(ProviderFailure.Reason.FORMAT)
                            }
                        }
                        walk(reader, 0, "")
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: ProviderFailure) {
                    throw error
                } catch (error: IOException) {
                    throw error
                } catch (_: Exception) {
                    throw ProviderFailure(ProviderFailure.Reason.FORMAT)
                }
            }
            return parsed.element to prefix.copyOfRange(0, prefixLength.element).toString(Charsets.UTF_8)
        }

        // Invoked before the global attempts, so the channel list is fetched even when a global
        // read succeeds.
        val channelIds = liveChannelIds?.invoke() ?: emptyList()
        for (attempt in 0 until 3) {
            // The first attempt asks for 24 hours and the retries for 48, with 750 ms between
            // attempts.
            val answer = readGlobal(if (attempt == 0) "24" else "48")
            if (answer.first > 0) return ImportReport(count.element)
            // Keeps only the latest empty answer's prefix as evidence.
            diagnostic = safeEvidenceLine(answer.second)
            if (attempt < 2) delay(750)
        }
        // At most 64 channels are asked one by one; a failing channel is counted as a repeat and
        // skipped.
        for (channelId in channelIds.take(64)) {
            val measuredOperation = measured?.operation("itv.get_epg_info.channel")
            try {
                val perChannel = readGlobal("24", channelId)
                measuredOperation?.let { it.rows += perChannel.first }
            } catch (_: ProviderFailure) {
                measuredOperation?.let { it.repeats++ }
            }
            // Stops once programmes exist and per-channel rows reach 1000.
            if (count.element > 0 && (measured?.operations?.get("itv.get_epg_info.channel")?.rows ?: 0) >= 1_000) break
        }
        if (count.element <= 0) {
            throw ProviderFailure(
                ProviderFailure.Reason.EMPTY,
                evidence = diagnostic
            )
        }
        return ImportReport(count.element)
    }

    /**
     * A virtual category is reported through virtual and then dropped; rows with a blank id or
     * name are dropped silently.
     */
    private suspend fun categoryRow(
        row: Map<String, String>,
        virtual: (String) -> Unit,
        emit: suspend (Category, String) -> Unit,
        provider: StalkerProvider,
        module: Module,
        ordinal: Ref.IntRef,
    ) {
        val id = row.value("id", "category_id")
        val name = row.value("title", "name")
        if (id.isNotBlank() && isVirtualCategory(id, name)) { virtual(id) }
        if (id.isBlank() || name.isBlank() || isVirtualCategory(id, name)) return
        emit(Category(provider.categoryKey(module, id), name, ordinal.element++, AdultContent.identified(row, name = name)), id)
    }

    /**
     * Here only a non-empty name is required; virtual categories are skipped and every kept one
     * takes the next ordinal.
     */
    private suspend fun catalogRow(
        row: Map<String, String>,
        sink: CatalogSink,
        provider: StalkerProvider,
        module: Module,
        ordinal: Ref.IntRef,
    ) {
        val id = row.value("id", "category_id")
        val name = row.value("title", "name")
        if (isVirtualCategory(id, name) || name.isEmpty()) return
        sink.category(Category(provider.categoryKey(module, id), name, ordinal.element++, AdultContent.identified(row, name = name)))
    }

    /**
     * Rows naming another channel are skipped. A programme is kept only with a title, a start
     * inside the day, an end after its start and an end already past.
     */
    private fun archivedGuideRow(
        row: Map<String, String>,
        found: LinkedHashMap<Long, Programme>,
        channelId: String,
        from: Long,
        until: Long,
        now: Long,
    ) {
        if (found.size >= 96) return
        val explicitChannel = row.value("ch_id", "channel_id")
        if (explicitChannel.isNotEmpty() && explicitChannel != channelId) return
        val title = row.value("name", "title").trim()
        val start = StalkerProvider.archivedGuideDayTime(row.value("start_timestamp", "start", "start_time")) ?: return
        val end = StalkerProvider.archivedGuideDayTime(row.value("stop_timestamp", "end_timestamp", "stop", "end", "end_time")) ?: return
        if (title.isBlank() || start !in from until until || end <= start || end > now) return
        found.putIfAbsent(start, Programme(channelId, start, end, title, row.value("descr", "description").take(3_000)))
    }

    /**
     * A row matches when its channel is empty or equal to the item's and its start is within 60
     * seconds of the programme's. Example: a programme at 1_000_000 ms matches a row start of
     * 1_050 s (50 s apart) but not 1_061 s.
     */
    private fun recordedArchiveCommandRow(
        row: Map<String, String>,
        item: CatalogItem,
        programme: Programme,
        command: Ref.ObjectRef<String?>
    ) {
        val channelId = row.value("ch_id", "channel_id")
        if (channelId.isNotBlank() && channelId != item.providerId) return
        // Values up to 10^10 are taken as seconds and converted to milliseconds
        val starts = row.value("start_timestamp", "start", "start_time").toLongOrNull()?.let {
            if (it <= 10_000_000_000L) {
                if (it >= 1L && it < 9_223_372_036_854_776L) it * 1000 else 0L
            } else it
        } ?: return
        if (starts <= 0L || abs(starts - programme.startsAt) > 60_000L) return
        val flag = row.value("mark_archive", "archive_available").trim().lowercase()
        // An archive flag set to 0, false or no excludes the row; an empty flag does not.
        if (flag in setOf("0", "false", "no")) return
        // Without an explicit command, an id of 1 to 18 digits gives "auto /media/<id>.mpg"; any
        // other id gives null.
        val commandText = row.value("cmd", "archive_cmd", "archive_url").ifBlank {
            row.value("id", "program_id", "archive_id").takeIf { it.matches(Regex("[0-9]{1,18}")) }?.let { "auto /media/$it.mpg" }
        }
        // The first row that yields a command wins; rows yielding null leave later rows a chance.
        if (command.element == null) command.element = commandText
    }

    /**
     * Validates and hashes one row of the recovery scan. Duplicate ids fail as PAGINATION and a
     * 25000th item fails as LIMIT. Groups not in advertised go to a shared "__other__" category,
     * and each category is sent once with an ordinal in the order first seen.
     */
    private suspend fun stableGlobalLiveSnapshotInfo(
        row: Map<String, String>,
        seenIds: HashSet<String>,
        items: Ref.IntRef,
        advertised: Map<String, String>,
        seenCategories: HashSet<String>,
        sink: CatalogSink?,
        hash: MessageDigest
    ) {
        val providerId = row.value("id", "ch_id").trim()
        val name = row.value("name", "title").trim()
        val playback = row.value("cmd", "url").trim()
        val group = row.value("tv_genre_id", "genre_id", "category_id").trim()
        val epg = row.value("xmltv_id", "epg_id")
        if (providerId.isBlank() || name.isBlank() || playback.isBlank()) {
            throw ProviderFailure(ProviderFailure.Reason.FORMAT, null, "live-global-missing-fields")
        }
        if (!seenIds.add(providerId)) throw ProviderFailure(
            ProviderFailure.Reason.PAGINATION,
            null,
            "live-global-duplicate-channel"
        )
        if (items.element >= 25000) throw ProviderFailure(
            ProviderFailure.Reason.LIMIT,
            null,
            "live-global-limit"
        )
        listOf(providerId, group, name, playback, epg).forEach { value ->
            StalkerProvider.stableGlobalLiveSnapshotAdd(hash, value)
        }
        val categoryRemote = if (group in advertised) group else "__other__"
        val categoryProvider = categoryKey(Module.LIVE, categoryRemote)
        val categoryName = advertised[group] ?: "Outros"
        if (seenCategories.add(categoryProvider)) {
            sink?.category(
                Category(categoryProvider, categoryName, seenCategories.size - 1)
            )
        }
        val item = CatalogItem(
            key = stableKey("stalker-global-recovery", "LIVE", providerId),
            providerId = providerId,
            categoryKey = categoryProvider,
            categoryName = categoryName,
            name = name,
            kind = ContentKind.LIVE,
            items.element,
            playback = playback,
            epgId = epg.ifBlank { providerId },
            description = row.value("description", "plot"),
            poster = row.value("screenshot_uri", "cover", "logo", "icon"),
            stalker = StalkerInfo("itv", "itv", archiveAvailable = archiveFlag(row)),
            adult = AdultContent.identified(row, name, categoryName),
        )
        // With no sink the row is only counted, which lets the digest be computed without writing.
        if (sink == null) {
            items.element++
            return
        }
        // The sink decides the stored key before the item is written.
        sink.item(item.copy(key = sink.canonicalKey(item)))
        items.element++
    }

    /**
     * Checks one get_all_channels row against the allowed categories, keeps per-category ordinals
     * and up to three samples, and writes the item under a key built from its category, id and
     * position.
     */
    private suspend fun globalLiveChannelItem(
        row: Map<String, String>, allowed: Set<String>,
        identities: HashSet<String>, ordinals: MutableMap<String, Int>,
        probes: MutableMap<String, ArrayList<Pair<String, String>>>,
        sink: CatalogSink
    ) {
        val id = row.value("id", "ch_id")
        val name = row.value("name", "title")
        val category = row.value("tv_genre_id", "genre_id", "category_id")
        val command = row.value("cmd", "url")
        if (id.isBlank()) throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "get-all-channels-missing-id")
        if (name.isBlank()) throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "get-all-channels-missing-name")
        if (command.isBlank()) throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "get-all-channels-missing-command")
        if (category !in allowed) {
            throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = if (category.isBlank()) "get-all-channels-missing-group" else "get-all-channels-unadvertised-group")
        }

        // The limit is checked before adding, so at most 25_000 identities are kept.
        if (identities.size >= 25_000) throw ProviderFailure(ProviderFailure.Reason.PAGINATION, stage = "get-all-channels-limit")
        // Identity is category and id joined by a NUL, so one id may appear under several
        // categories but not twice in one.
        if (!identities.add("$category\u0000$id")) {
            throw ProviderFailure(ProviderFailure.Reason.PAGINATION, stage = "get-all-channels-duplicate")
        }
        val position = ordinals.getValue(category)
        ordinals[category] = position + 1
        if ((probes.getValue(category)).size < 3) (probes.getValue(category)) += id to command
        sink.item(
            CatalogItem(
                key = stableKey("stalker-category-item", "LIVE", category, id, position.toString()),
                providerId = id,
                categoryKey = categoryKey(Module.LIVE, category),
                "",
                name = name,
                kind = ContentKind.LIVE,
                ordinal = position,
                playback = command,
                epgId = row.value("xmltv_id", "epg_id").ifBlank { id },
                description = row.value("description", "plot"),
                poster = row.value("screenshot_uri", "cover", "logo"),
                stalker = StalkerInfo(
                    queryType = "itv",
                    playbackType = "itv",
                    archiveAvailable = archiveFlag(row)
                ),
                adult = AdultContent.identified(row, name)
            )
        )
    }

    /**
     * Passes only the field map of a row to a plain-map callback.
     */
    private suspend fun StalkerRow.emitRowFields(emit: suspend (Map<String, String>) -> Unit) = emit(fields)

    /**
     * Counts each row under "module.action" and adds the callback time even when the callback
     * throws.
     */
    private suspend fun StalkerRow.emitRowTimed(metrics: StalkerMetrics?, module: String, action: String, emit: suspend (StalkerRow) -> Unit, callbackNanos: Ref.LongRef) {
        metrics?.operation("$module.$action")?.let { it.rows++ }
        val started = System.nanoTime()
        try { emit(this) } finally { callbackNanos.element += System.nanoTime() - started }
    }

    /**
     * A probe row must carry an id and a name; otherwise the whole probe fails.
     */
    private fun StalkerRow.seriesGlobalProbe(rows: Ref.IntRef) {
        if (value("id", "movie_id", "series_id").isBlank() || value("name", "title").isBlank()) {
            throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "series-global-probe")
        }
        rows.element++
    }

    /**
     * The XMLTV body is parsed straight from the stream into the programme sink.
     */
    private suspend fun feedEpg(sink: ProgrammeSink, response: Response): ImportReport {
        return XmlTvParser().parse(response.body!!.byteStream(), sink)
    }
}

/**
 * Both read paths add their elapsed time and set reachedEnd when the stream returns -1, which
 * richRows uses to classify an EOF.
 */
private class RichRowsBodyStream(
    private val reads: Ref.LongRef,
    private val reachedEnd: Ref.BooleanRef,
    input: InputStream
) : FilterInputStream(input) {
    override fun read(): Int {
        val started = System.nanoTime()
        return try { super.read().also { if (it < 0) reachedEnd.element = true } }
        finally { reads.element += System.nanoTime() - started }
    }
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val started = System.nanoTime()
        return try { `in`.read(buffer, offset, length).also { if (it < 0) reachedEnd.element = true } }
        finally { reads.element += System.nanoTime() - started }
    }
}

/**
 * Orders programmes by start time.
 */
private class ProgrammeByStart : Comparator<Programme> {
    override fun compare(a: Programme, b: Programme) = compareValues(a.startsAt, b.startsAt)
}

/** Keeps the provider id and playback of the first three items; categories are ignored. */
class GlobalLiveCategorySampleSink internal constructor(private val seen: ArrayList<Pair<String, String>>) : CatalogSink {
    override suspend fun category(category: Category) {
    }

    override suspend fun item(item: CatalogItem) {
        if (seen.size < 3) seen += item.providerId to item.playback
    }
}

/**
 * Handles one row of a categoryPage call, sharing with it the row count, the digest and the
 * filter-confirmation flag.
 */
private class StalkerCategoryItemProcessor(
    private val filterConfirmed: Ref.BooleanRef,
    private val global: Boolean,
    private val category: String,
    private val module: Module,
    private val digest: MessageDigest,
    private val provider: StalkerProvider,
    private val offset: Int,
    private val count: Ref.IntRef,
    private val type: String,
    private val sink: CatalogSink,
) {
    suspend fun process(row: StalkerRow) {
        val id = row.value("id", "movie_id", "series_id", "ch_id")
        val name = row.value("name", "title")
        // Rows without a category fall back to the requested one, or to "0" for global series scans.
        val actualCategory = row.value("tv_genre_id", "category_id", "genre_id").also { value -> if (value.isBlank()) filterConfirmed.element = false }.ifBlank { if (module == Module.SERIES && global && (category == "__liga_series_unfiltered__" || category.startsWith("__liga_series_category_only__:") || category.startsWith("__liga_series_page1__:"))) "0" else category }
        val cmd = row.value("cmd", "url")
        // Every row needs an id and a name; non-global pages also require the requested category,
        // and live rows a command.
        if (id.isBlank() || name.isBlank() || !global && actualCategory != category || module == Module.LIVE && cmd.isBlank()) throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "category-page")
        digest.update(id.toByteArray())
        digest.update(0)
        digest.update(cmd.toByteArray())
        digest.update(0)
        val contentKind = provider.classify(row, module)
        // A series row carries inline episodes when any inline variant field or seasons is an
        // array.
        val inlineEpisodes =
            (StalkerVariants.inlineFields + "seasons").any { field ->
                row.hasArray(field)
            }
        // Global keys depend on category and id only; category keys also include the absolute
        // ordinal. Example: offset 40 on the third row (count 2) gives "42".
        val key = if (global) {
            stableKey("stalker-global-item", module.name, actualCategory, id)
        } else {
            val absoluteOrdinal = (offset + count.element).toString()
            stableKey("stalker-category-item", module.name, category, id, absoluteOrdinal)
        }
        val item = CatalogItem(
            key,
            id,
            provider.categoryKey(module, actualCategory),
            row.value("category_name", "genre_name"),
            name,
            contentKind,
            offset + count.element++,
            cmd,
            epgId = row.value("xmltv_id", "epg_id").ifBlank { id },
            description = row.value("description", "plot"),
            poster = row.value("screenshot_uri", "cover", "logo"),
            stalker = StalkerInfo(
                type,
                type,
                inlineComplete = contentKind == ContentKind.SERIES && inlineEpisodes,
                archiveAvailable = provider.archiveFlag(row),
            ),
            adult = AdultContent.identified(row, name, row.value("category_name", "genre_name")),
        )
        val persistedKey = sink.canonicalKey(item)
        val persisted = item.copy(key = persistedKey)
        // Each row with a category name also sends that category, using the item's ordinal.
        val categoryRow = if (persisted.categoryName.isBlank()) null else Category(persisted.categoryKey, persisted.categoryName, persisted.ordinal)
        if (categoryRow != null) sink.category(categoryRow)
        // Inline episodes are parsed now; zero episodes clears inlineComplete. An UNSUPPORTED
        // failure discards what was stored under the item key and records the stage, while any
        // other failure propagates.
        val resolvedItem = if (contentKind == ContentKind.SERIES && inlineEpisodes) {
            try {
                val episodeCount = provider.seriesParser.inlineEpisodes(row, persisted, sink, false, 0)
                if (episodeCount == 0) {
                    persisted.copy(stalker = persisted.stalker!!.copy(inlineComplete = false))
                } else {
                    persisted
                }
            } catch (failure: ProviderFailure) {
                if (failure.reason != ProviderFailure.Reason.UNSUPPORTED) throw failure
                sink.discardTree(persisted.key)
                persisted.copy(stalker = persisted.stalker!!.copy(inlineComplete = false, inlineFailure = failure.stage ?: "series-inline-entry"))
            }
        } else {
            persisted
        }
        // The item is written after its category and any inline episodes.
        sink.item(resolvedItem)
    }
}
