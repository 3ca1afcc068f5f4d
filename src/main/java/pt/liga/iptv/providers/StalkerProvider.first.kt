package pt.liga.iptv.providers

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.MalformedJsonException
import java.io.EOFException
import java.io.File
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
 * By default each instance gets its own temporary directory for parsed records.
 */
class StalkerProvider(private val http: HttpTransport, private val cadence: PortalCadence = PortalCadence(http),recordsDirectory: File = File(System.getProperty("java.io.tmpdir"), "liga-stalker-${UUID.randomUUID()}")) : Provider {
    companion object {
        val PROFILE_FIELDS: Set<String> = StalkerRequestShape.PROFILE_FIELDS
    }

    val cadenceIntervalMs: Long get() = cadence.configuredIntervalMs

    private val richJson = StalkerJson(recordsDirectory)
    fun cleanup() = richJson.cleanup()

    private val pagination = StalkerPagination { config, module, parameters, emit ->
        richRows(config, module, "get_ordered_list", parameters, emit)
    }

    private val seriesParser = StalkerSeriesParser(pagination)

    private val portalSession = StalkerSession(http, cadence)

    suspend fun session(config: SourceConfig): SourceConfig = portalSession.session(config)

    fun artworkHeaders(config: SourceConfig, url: HttpUrl): Map<String, String> = portalSession.playbackHeaders(config, url)

    override suspend fun verify(config: SourceConfig): SourceConfig = portalSession.verify(config)

    override suspend fun authenticate(config: SourceConfig): SourceConfig = portalSession.authenticate(config)

    private fun sessionKey(config: SourceConfig): String = StalkerSessionIdentity.key(config)
    private val verifiedIntegralGlobals = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    /**
     * Passes if this session key was already verified. Otherwise it falls back to the single
     * first-come claim in claimGlobalAttempt.
     */
    fun claimIntegralGlobalAttempt(config: SourceConfig): Boolean = sessionKey(config) in verifiedIntegralGlobals || claimGlobalAttempt(config)
    fun markIntegralGlobalVerified(config: SourceConfig) {
        verifiedIntegralGlobals += sessionKey(config)
    }

    private val globalAttempts = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    /**
     * The set add returns true only for the first call per session key. Every later call for the
     * same key gets false.
     */
    fun claimGlobalAttempt(config: SourceConfig): Boolean = globalAttempts.add(sessionKey(config))

    private suspend fun <T> portal(config: SourceConfig, module: String, action: String, parameters: Map<String, String>, refresh: Boolean = true, read: suspend (Response) -> T): T = portalSession.portal(config, module, action, parameters, refresh, read)
    private suspend fun richRows(config: SourceConfig, module: String, action: String, parameters: Map<String, String> = emptyMap(), emit: suspend (StalkerRow) -> Unit): PageInfo = portal(config, module, action, parameters) { response ->
        val reads = Ref.LongRef()
        val callbacks = Ref.LongRef()
        val reachedEnd = Ref.BooleanRef()
        val started = System.nanoTime()
        val metrics = coroutineContext[StalkerObservation.Key]?.metrics
        val body = response.body!!
        val stream = body.byteStream()
        // Times the body reads and notes when the stream has run out.
        val counted = object : InputStream() {
            override fun read(): Int {
                val readStarted = System.nanoTime()
                val value = stream.read()
                reads.element += System.nanoTime() - readStarted
                if (value < 0) reachedEnd.element = true
                return value
            }

            override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
                val readStarted = System.nanoTime()
                val size = stream.read(buffer, offset, length)
                reads.element += System.nanoTime() - readStarted
                if (size < 0) reachedEnd.element = true
                return size
            }

            override fun close() = stream.close()
        }
        try {
            // Without a charset in the content type, the body is read as UTF-8.
            val charset = body.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
            JsonReader(StalkerLiteralReader(counted.reader(charset))).use { reader ->
                richJson.records(reader) { row ->
                    val callbackStarted = System.nanoTime()
                    try {
                        emit(row)
                    } finally {
                        callbacks.element += System.nanoTime() - callbackStarted
                    }
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: ProviderFailure) {
            throw error
        } catch (_: MalformedJsonException) {
            // All parse failures are reported under phase series-json, whichever module was
            // requested.
            throw ProviderFailure(ProviderFailure.Reason.FORMAT, phase = "series-json")
        } catch (error: EOFException) {
            // A truncated body surfaces as an EOF. If the stream had really run out, the JSON was
            // cut short and counts as FORMAT. Otherwise the EOF came from the transport and is
            // rethrown as an I/O error.
            if (reachedEnd.element) throw ProviderFailure(ProviderFailure.Reason.FORMAT, phase = "series-json") else throw error
        } catch (error: IOException) {
            // Transport errors stay I/O errors so they are not reported as format failures.
            throw error
        } catch (_: Exception) {
            // Any other exception from the parser or the row callback becomes FORMAT.
            throw ProviderFailure(ProviderFailure.Reason.FORMAT, phase = "series-json")
        } finally {
            if (metrics != null) {
                metrics.bodyReadNs += reads.element
                metrics.callbackNs += callbacks.element
                // Parsing time is the elapsed time minus body reads and callbacks, floored at
                // zero. For example, 100 ms elapsed with 60 ms of reads and 30 ms of callbacks
                // leaves 10 ms.
                metrics.parsingNs += (System.nanoTime() - started - reads.element - callbacks.element).coerceAtLeast(0L)
            }
        }
    }
    private suspend fun rows(config: SourceConfig, module: String, action: String, parameters: Map<String, String> = emptyMap(), emit: suspend (Map<String, String>) -> Unit): PageInfo = richRows(config, module, action, parameters) { emit(it.fields) }

    private fun StalkerRow.classify(module: Module): ContentKind = StalkerVariants.kind(this, module)

    private fun archiveFlag(row: Map<String, String>): Boolean = row.value("archive", "tv_archive").lowercase() in setOf("1", "true", "yes")

    private fun archiveFlag(row: StalkerRow): Boolean = archiveFlag(row.fields)

    override suspend fun catalog(config: SourceConfig, module: Module, sink: CatalogSink): ImportReport {
        val type = when (module) { Module.LIVE -> "itv"; Module.MOVIES -> "vod"; Module.SERIES -> "series" }
        val action = if (module == Module.LIVE) "get_genres" else "get_categories"
        var id = 0
        rows(config, type, action) {
            val categoryId = it.value("id")
            sink.category(Category(id++, it.value("title", "name"), categoryId, categoryKey(module, categoryId)))
        }
        // Item ordinals restart at 0, separate from category numbering. The final count becomes
        // the import report.
        id = 0
        pagination.paginateRich(config, type, mapOf("category" to "*", "genre" to "*")) { row ->
            val providerId = row.value("id", "movie_id", "series_id", "ch_id")
            val title = row.value("name", "title")
            // A row without an id or a title fails the whole import.
            if (providerId.isEmpty() || title.isEmpty()) throw ProviderFailure(ProviderFailure.Reason.FORMAT)
            val categoryId = row.value("tv_genre_id", "category_id", "genre_id")
            val kind = row.classify(module)
            val playable = row.value("cmd", "url")
            // A live channel with nothing to play fails the import. Other kinds may have an empty
            // command.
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
                    epgChannelId = row.value("xmltv_id", "epg_id").ifBlank { providerId },
                    plot = row.value("description", "plot"),
                    posterUrl = row.value("screenshot_uri", "cover", "logo", "icon"),
                    stalker = StalkerInfo(type, type, archive = archiveFlag(row)),
                    isAdult = AdultContent.identified(row, title, row.value("category_name", "genre_name"))
                )
            )
        }
        return ImportReport(id)
    }

    suspend fun categories(config: SourceConfig, module: Module, virtual: (String) -> Unit = {}, emit: suspend (Category, String) -> Unit) {
        val type = when (module) { Module.LIVE -> "itv"; Module.MOVIES -> "vod"; Module.SERIES -> "series" }
        var id = 0
        rows(config, type, if (module == Module.LIVE) "get_genres" else "get_categories") { row ->
            val remote = row.value("id")
            val title = row.value("title", "name")
            // A category titled "ALL", in any case, goes to virtual and takes no local number.
            if (title.equals("ALL", true)) virtual(remote) else emit(Category(id++, title, remote, categoryKey(module, remote)), remote)
        }
    }

    data class GlobalLiveSnapshot(val items: Int, val counts: Map<String, Int>, val samples: Map<String, List<Pair<String, String>>>, val reportedTotal: Int? = null)
    data class GlobalLiveRecoveryProof(val items: Int, val digest: String, val categoryCount: Int)

    suspend fun globalLiveChannels(config: SourceConfig, allowedCategories: Set<String>, sink: CatalogSink, allowPartial: Boolean = false): GlobalLiveSnapshot {
        /**
         * An empty allowed set is rejected before any request is made.
         */
        if (allowedCategories.isEmpty()) throw ProviderFailure(ProviderFailure.Reason.FORMAT, phase = "get_all_channels")
        val counts = allowedCategories.associateWith { 0 }.toMutableMap()
        val samples = allowedCategories.associateWith { ArrayList<Pair<String, String>>(3) }
        val channelIds = HashSet<String>()
        val page = rows(config, "itv", "get_all_channels") { source ->
            if (source[StalkerVariants.MARKER] != "itv") return@rows
            val row = StalkerRow(source, StalkerMarkerFacts(true, "all_channels", StalkerVariants.NORMAL), 32, 256)
            val remote = row.categoryId()
            val id = row.value("id", "fav")
            val remoteTitle = row.value("name", "title")
            // A missing id or title, or a repeated channel id, rejects the whole listing.
            if (id.isEmpty() || remoteTitle.isEmpty() || !channelIds.add(id)) throw ProviderFailure(ProviderFailure.Reason.FORMAT, phase = "get_all_channels")
            if (remote in allowedCategories) {
                counts[remote] = (counts[remote] ?: 0) + 1
                val category = Category(0, "global", remote, categoryKey(Module.LIVE, remote))
                if (id.isBlank() || remoteTitle.isBlank()) throw ProviderFailure(ProviderFailure.Reason.FORMAT)
                val providerId = id
                val title = remoteTitle
                val playable = row.value("cmd", "url", "stream_url", "stream_source")
                if (playable.isBlank()) throw ProviderFailure(ProviderFailure.Reason.FORMAT)
                val item = CatalogItem(stableKey("stalker", Module.LIVE.name, categoryKey(Module.LIVE, remote), providerId), providerId, category.id, category.name, title, ContentKind.LIVE, 0, playable, epgChannelId = row.value("xmltv_id", "epg_id").ifBlank { providerId }, posterUrl = row.value("logo", "logo_uri", "screenshot_uri", "cover", "icon"))
                val bucket = samples.getValue(remote)
                if (bucket.size < 3) bucket += providerId to title
                sink.item(item)
            }
        }
        /**
         * A listing with no channels at all counts as failed pagination.
         */
        if (channelIds.isEmpty()) throw ProviderFailure(ProviderFailure.Reason.PAGINATION, phase = "get_all_channels")
        val total = page.total
        // A reported total below the rows seen, or any other mismatch when partial
        // results are not allowed, means the listing was incomplete.
        if (total != null && (total < channelIds.size || !allowPartial && total != channelIds.size)) throw ProviderFailure(ProviderFailure.Reason.PAGINATION, phase = "get_all_channels")
        return GlobalLiveSnapshot(channelIds.size, counts, samples, page.total)
    }

    suspend fun stableGlobalLiveSnapshot(config: SourceConfig, advertised: Map<String, String>, sink: CatalogSink): GlobalLiveRecoveryProof {
        val ids = HashSet<String>()
        val categories = HashSet<String>()
        val digest = MessageDigest.getInstance("SHA-256")
        val items = Ref.IntRef()
        // The zero byte after each field keeps ("ab", "c") and ("a", "bc") from producing the same
        // digest.
        fun add(value: String) {
            digest.update(value.toByteArray(Charsets.UTF_8))
            digest.update(0)
        }
        val page = rows(config, "itv", "get_all_channels") { source ->
            if (source[StalkerVariants.MARKER] != "itv") return@rows
            val row = StalkerRow(source, StalkerMarkerFacts(true, "all_channels", StalkerVariants.NORMAL), 32, 256)
            val remote = row.categoryId()
            // Every channel must belong to an advertised category. A single unknown category fails
            // the snapshot.
            val local = advertised[remote] ?: throw ProviderFailure(ProviderFailure.Reason.FORMAT, phase = "live-global-incomplete")
            val id = row.value("id", "fav")
            val remoteTitle = row.value("name", "title")
            val playable = row.value("cmd", "url", "stream_url", "stream_source")
            if (id.isEmpty() || remoteTitle.isEmpty() || playable.isBlank() || !ids.add(id)) throw ProviderFailure(ProviderFailure.Reason.FORMAT, phase = "live-global-incomplete")
            categories += remote
            // Field order is part of the digest. The same rows in another order, or with another
            // category mapping, give a different proof.
            listOf(local, remote, id, remoteTitle, playable, row.value("xmltv_id", "epg_id").ifBlank { id }).forEach(::add)
            items.element++
            sink.item(CatalogItem(stableKey("stalker", Module.LIVE.name, local, id), id, local, "global", remoteTitle, ContentKind.LIVE, items.element, playable, epgChannelId = row.value("xmltv_id", "epg_id").ifBlank { id }, posterUrl = row.value("logo", "logo_uri", "screenshot_uri", "cover", "icon")))
        }
        // Zero channels, or a reported total that is not exactly the number of items read, rejects
        // the whole snapshot.
        if (items.element == 0 || page.total != null && page.total != items.element) throw ProviderFailure(ProviderFailure.Reason.PAGINATION, phase = "live-global-incomplete")
        // Masking with 255 gives two lowercase hex digits per byte, so the SHA-256 digest is 64
        // characters.
        return GlobalLiveRecoveryProof(items.element, digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }, categories.size)
    }

    suspend fun verifyGlobalLiveCategory(config: SourceConfig, remoteCategory: String, expectedCount: Int, firstItems: List<Pair<String, String>>): Boolean {
        val first = ArrayList<Pair<String, String>>(3)
        val sink = object : CatalogSink { override suspend fun category(category: Category) {}
            override suspend fun item(item: CatalogItem) {
                if (first.size < 3) first += item.providerId to item.name
            }
        }
        // When page 0 yields no rows but rows are expected, page 1 is tried. The samples are
        // restarted so they come from one page only.
        var page = categoryPage(config, Module.LIVE, remoteCategory, 0, 0, sink)
        if (page.rows == 0 && expectedCount > 0) {
            first.clear()
            page = categoryPage(config, Module.LIVE, remoteCategory, 1, 0, sink)
        }
        // True only when the total equals expectedCount, rows exist whenever some are expected,
        // and the first samples match firstItems as an ordered prefix.
        return !(page.total != expectedCount || expectedCount != 0 && page.rows <= 0 || first.take(firstItems.size) != firstItems)
    }

    private object SeriesGlobal {
        const val PAGE_ONE = "__liga_series_page1__:"
        const val UNFILTERED = "__liga_series_unfiltered__"
        const val CATEGORY_ONLY = "__liga_series_category_only__:"
    }

    /**
     * Examples: PAGE_ONE+"*" at page 0 gives p=1 with category and genre "*". UNFILTERED gives
     * only p. CATEGORY_ONLY+"0" gives p and category "0", with no genre.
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
        // Each candidate is tried at pages 0 and 1. A ProviderFailure drops the rest of that
        // candidate and moves on to the next one.
        for (candidate in candidates) for (page in 0..1) try {
            val rows = Ref.IntRef()
            val info = richRows(config, "series", "get_ordered_list", seriesGlobalParams(candidate, page)) {
                rows.element++
            }
            reachedPortal = true
            val total = info.total
            // A candidate is accepted only when it returned rows and the reported total, if any,
            // is not below the row count.
            if (rows.element > 0 && (total == null || total >= rows.element)) {
                // A selector that only worked at page 1 is marked with PAGE_ONE, so later calls to
                // seriesGlobalParams shift every page by one.
                return if (page == 0) candidate else SeriesGlobal.PAGE_ONE + candidate
            }
        } catch (error: ProviderFailure) {
            // Auth, config and storage failures would hit every candidate alike, so they stop the
            // search at once.
            if (error.reason in setOf(ProviderFailure.Reason.AUTH, ProviderFailure.Reason.INVALID_CONFIG, ProviderFailure.Reason.STORAGE)) throw error
            lastFailure = error
            break
        }
        // The last failure is thrown only when no candidate got an answer from the portal. After
        // any answer, the advertised value is returned instead.
        if (!reachedPortal) lastFailure?.let { throw it }
        return advertised
    }

    data class BrowsePage(val rows: Int, val total: Int?, val pageSize: Int?, val digest: String, val filterConfirmed: Boolean = false)

    suspend fun categoryPage(config: SourceConfig, module: Module, category: String, page: Int, offset: Int, sink: CatalogSink, global: Boolean = category == "*"): BrowsePage {
        val type = when (module) { Module.LIVE -> "itv"; Module.MOVIES -> "vod"; Module.SERIES -> "series" }
        val rows = Ref.IntRef()
        val filterConfirmed = Ref.BooleanRef()
        /**
         * Non-global pages count as confirmed from the start. A global page is confirmed only by
         * its first row.
         */
        filterConfirmed.element = !global
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        val parameters = if (module == Module.SERIES && global) seriesGlobalParams(category, page) else mapOf("p" to page.toString(), "category" to category, "genre" to category)
        val info = richRows(config, type, "get_ordered_list", parameters) { row ->
            val position = offset + rows.element
            val id = row.value("id", "movie_id", "series_id", "ch_id")
            val title = row.value("name", "title")
            if (id.isEmpty() || title.isEmpty()) throw ProviderFailure(ProviderFailure.Reason.FORMAT)
            listOf(id, title, position.toString()).forEach { digest.update(it.toByteArray(Charsets.UTF_8)); digest.update(0) }
            val categoryId = row.value("tv_genre_id", "category_id", "genre_id")
            if (global && rows.element == 0) {
                // The category comparison is case-sensitive and looks only at the first row of the
                // page.
                filterConfirmed.element = categoryId.equals(category, ignoreCase = false)
            }
            rows.element++
            val kind = row.classify(module)
            val playable = row.value("cmd", "url")
            if (kind == ContentKind.LIVE && playable.isBlank()) throw ProviderFailure(ProviderFailure.Reason.FORMAT)
            // Global items take their category from the row, and fall back to the requested
            // selector when the row has none.
            val itemRemote = if (global) categoryId.ifBlank { category } else category
            sink.item(
                CatalogItem(
                    stableKey("stalker", module.name, categoryKey(module, itemRemote), id),
                    id, categoryKey(module, itemRemote), "", title, kind, position, playable,
                    epgChannelId = row.value("xmltv_id", "epg_id").ifBlank { id },
                    plot = row.value("description", "plot"), posterUrl = row.value("screenshot_uri", "cover", "logo", "icon"),
                    stalker = StalkerInfo(type, type, archive = archiveFlag(row)), isAdult = AdultContent.identified(row, title, "")
                )
            )
        }
        /**
         * A negative total, or a non-positive page size while rows were returned, is treated as
         * broken pagination.
         */
        if ((info.total != null && info.total < 0) || (info.pageSize != null && info.pageSize <= 0 && rows.element > 0)) throw ProviderFailure(ProviderFailure.Reason.PAGINATION, phase = "category-page")
        /**
         * The filter counts as confirmed only when at least one row came back.
         */
        return BrowsePage(rows.element, info.total, info.pageSize, digest.digest().joinToString("") { "%02x".format(it) }, filterConfirmed.element && rows.element > 0)
    }

    private fun categoryKey(module: Module, category: String): String = stableKey("stalker-category", module.name, category)

    override suspend fun episodes(config: SourceConfig, series: CatalogItem, sink: CatalogSink): ImportReport =
        seriesParser.episodes(config, series, sink)

    suspend fun resumeEpisodes(config: SourceConfig, series: CatalogItem, sink: CatalogSink, resume: Set<String>, onSeasonComplete: (suspend (String) -> Unit), ordinalOffset: Int = 0): ImportReport =
        seriesParser.episodes(config, series, sink, resume, onSeasonComplete, ordinalOffset)

    override suspend fun movieSynopsis(config: SourceConfig, item: CatalogItem): String {
        // Non-movies and items without a provider id return an empty synopsis without a request.
        if (item.kind != ContentKind.MOVIE || item.providerId.isBlank()) return ""
        val row = portalSession.record(config, "vod", "get_info", mapOf("movie_id" to item.providerId))
        return row.value("js.info.plot", "js.info.description", "js.plot", "js.description", "info.plot", "info.description", "plot", "description")
            .trim()
            .take(3000)
    }

    private val streamResolver = StalkerStreamResolver(portalSession)

    private val replaySupportCache = ConcurrentHashMap<String, Boolean>()

    @Throws(ProviderFailure::class)
    override suspend fun resolve(config: SourceConfig, item: CatalogItem): PlaybackRequest = streamResolver.resolve(config, item)

    override suspend fun replaySupport(config: SourceConfig): ReplaySupport {
        // Replay support is cached per session key, so a config with the same identity reuses the
        // answer.
        replaySupportCache[sessionKey(config)]?.let { return if (it) ReplaySupport.AVAILABLE else ReplaySupport.UNSUPPORTED }
        return try {
            val active = portalSession.active(portalSession.session(config))
            val record = portalSession.record(active, "stb", "get_profile", StalkerRequestShape.profileParams(active), false)
            // Replay is available when the profile shows a positive archive duration, or archive
            // or tv_archive set to "1".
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
            // Other failures report UNSUPPORTED without caching, so the next call asks the portal
            // again.
            ReplaySupport.UNSUPPORTED
        } catch (_: Exception) {
            ReplaySupport.UNSUPPORTED
        }
    }

    suspend fun archivedGuideDay(config: SourceConfig, channelId: String, day: LocalDate): List<Programme> {
        fun time(value: String): Long? =
            value.toLongOrNull()?.takeIf { it > 0L }?.let { raw -> if (raw < 10_000_000_000L) 1000 * raw else raw }

        if (channelId.isBlank()) return emptyList()
        val zone = ZoneId.systemDefault()
        // Day bounds use the system zone, so a day can span 23 or 25 hours across a DST change.
        val from = day.atStartOfDay(zone).toInstant().toEpochMilli()
        val until = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val now = System.currentTimeMillis()
        val found = LinkedHashMap<Long, Programme>()
        // At most two pages are read. Reading stops early on an empty page or once 96 programmes
        // are collected.
        for (page in 0 until 2) {
            val parameters = mapOf("ch_id" to channelId, "date" to day.toString(), "p" to page.toString())
            val info = rows(config, "epg", "get_simple_data_table", parameters) { row ->
                val start = time(row.value("start_timestamp", "start", "start_time")) ?: return@rows
                val end = time(row.value("stop_timestamp", "end_timestamp", "end", "stop", "end_time")) ?: return@rows
                val title = row.value("name", "title")
                // Keeps finished programmes that overlap the requested day.
                if (title.isBlank() || end <= start || end > now || end <= from || start >= until) return@rows
                // Rows are keyed by start time, so a later row with the same start replaces the
                // earlier one.
                found[start] = Programme(channelId, start, end, title, row.value("descr", "description"))
            }
            if (info.rows == 0 || found.size >= 96) break
        }
        return found.values.sortedBy { it.startsAt }
    }

    private suspend fun recordedArchiveCommand(config: SourceConfig, item: CatalogItem, programme: Programme): String? {
        val utcDate = Instant.ofEpochMilli(programme.startsAt).atZone(ZoneOffset.UTC).toLocalDate()
        // Besides the UTC date, the dates on either side are searched. A programme near midnight
        // is still found if the portal files it under a neighbouring date.
        for (date in listOf(utcDate, utcDate.minusDays(1), utcDate.plusDays(1))) {
            for (page in 0 until 4) {
                val archiveCommand = Ref.ObjectRef<String?>()
                val parameters = mapOf("ch_id" to item.providerId, "date" to date.toString(), "p" to page.toString())
                val info = rows(config, "epg", "get_simple_data_table", parameters) { row ->
                    val start = row.value("start_timestamp").toLongOrNull()?.times(1000)
                    val command = row.value("cmd")
                    if (archiveCommand.element == null && start == programme.startsAt && command.isNotBlank() &&
                        row.value("ch_id").ifBlank { item.providerId } == item.providerId
                    ) {
                        archiveCommand.element = command
                    }
                }
                archiveCommand.element?.let { return it }
                // An empty page ends the search for that date. Up to four pages are read per date.
                if (info.rows == 0) break
            }
        }
        return null
    }

    @Throws(ProviderFailure::class)
    override suspend fun resolveReplay(config: SourceConfig, item: CatalogItem, programme: Programme): PlaybackRequest {
        if (item.kind != ContentKind.LIVE || item.providerId.isBlank()) {
            throw ProviderFailure(ProviderFailure.Reason.UNSUPPORTED, phase = "replay-channel")
        }
        val begin = programme.startsAt / 1000
        val end = programme.endsAt / 1000
        // Only programmes that have already ended, with a positive start and an end after the
        // start, can be replayed.
        if (begin <= 0L || end <= begin || programme.endsAt > System.currentTimeMillis()) {
            throw ProviderFailure(ProviderFailure.Reason.UNSUPPORTED, phase = "replay-janela")
        }
        val archiveCommand = try {
            recordedArchiveCommand(config, item, programme)
        } catch (error: CancellationException) {
            throw error
        } catch (error: ProviderFailure) {
            when (error.reason) {
                // These reasons, plus HTTP 404 and 405, mean no recording can be found. They end
                // as UNSUPPORTED with phase replay-sem-gravacao. Other failures are rethrown.
                ProviderFailure.Reason.UNSUPPORTED, ProviderFailure.Reason.EMPTY, ProviderFailure.Reason.FORMAT -> null
                ProviderFailure.Reason.HTTP -> if (error.httpCode == 404 || error.httpCode == 405) null else throw error
                else -> throw error
            }
        } ?: throw ProviderFailure(ProviderFailure.Reason.UNSUPPORTED, phase = "replay-sem-gravacao")
        val record = portalSession.record(
            config, "tv_archive", "create_link",
            mapOf("cmd" to archiveCommand, "forced_storage" to "0", "disable_ad" to "0", "download" to "0")
        )
        val raw = record.value("js.cmd", "cmd", "js.url", "url", "js.data.cmd", "js.data.url")
        // Strips the player prefix that portals put before the stream address.
        val url = Regex("(?i)^(?:ffmpeg|ffrt[23]?|auto)\\s+").replaceFirst(raw.trim(), "").trim()
        val target = try {
            url.checkedUrl()
        } catch (_: ProviderFailure) {
            // Any URL rejected by checkedUrl is reported as a FORMAT failure of the create_link
            // answer.
            throw ProviderFailure(ProviderFailure.Reason.FORMAT, phase = "replay-create-link")
        }
        return PlaybackRequest(target.toString(), portalSession.playbackHeaders(config, target))
    }

    override suspend fun epg(config: SourceConfig, sink: ProgrammeSink): ImportReport = epg(config, sink, null)
    suspend fun epg(config: SourceConfig, sink: ProgrammeSink, liveChannelIds: (suspend () -> List<String>)?, selectKnownChannelId: ((List<String>) -> String?)? = null): ImportReport {
        if (config.epgUrl.isNotBlank()) {
            val url = config.endpoint.checkedUrl()
            val epgUrl = config.epgUrl.checkedUrl()
            // Configured headers go to the EPG URL only when sameOrigin holds for it and the
            // endpoint.
            val headers = if (sameOrigin(url, epgUrl)) config.headers else emptyMap()
            return http.read(config.epgUrl, headers) { feedEpg(sink, it) }
        }
        val count = Ref.IntRef()
        val measured = coroutineContext[StalkerObservation.Key]?.metrics
        var diagnostic = ""

        suspend fun programme(row: Map<String, String>, channel: String): Boolean {
            fun epoch(vararg names: String): Long {
                val seconds = row.value(*names).toLongOrNull() ?: return 0
                return when {
                    // Values above Long.MAX_VALUE/1000 are rejected so that scaling by 1000 cannot
                    // overflow. Values below 10^10 are seconds, so 1700000000 becomes
                    // 1700000000000 ms.
                    seconds <= 0 || seconds > Long.MAX_VALUE / 1_000 -> 0
                    seconds < 10_000_000_000 -> seconds * 1_000
                    else -> seconds
                }
            }

            val start = epoch("start_timestamp", "start", "start_time")
            val end = epoch("stop_timestamp", "end_timestamp", "end", "stop", "end_time")
            val title = row.value("name", "title")
            val originalId = row.value("ch_id", "channel_id").ifBlank { channel }
            val candidates = listOf(
                originalId,
                channel,
                row.value("channel_id"),
                row.value("xmltv_id"),
                row.value("epg_id"),
                row.value("channel_name", "ch_name")
            ).filter { it.isNotBlank() }.distinct()
            // The selector chooses among the distinct non-blank candidate ids. When it is absent
            // or returns null, the row's own id is used.
            val id = selectKnownChannelId?.invoke(candidates) ?: originalId
            if (start > 0 && end > start && id.isNotBlank() && title.isNotBlank()) {
                sink.programme(Programme(id, start, end, title, row.value("descr", "description")))
                count.element++
                return true
            }
            // Rows missing a start, an end after the start, an id or a title are counted as
            // skipped.
            coroutineContext[StalkerObservation.Key]?.metrics?.operation("itv.get_epg_info.skipped")?.let { it.rows++ }
            return false
        }

        suspend fun readGlobal(period: String, channelId: String? = null): Pair<Int, String> {
            val parsed = Ref.IntRef()
            // The first 256 bytes of the answer are kept as evidence when nothing parses.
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
                            // Nesting deeper than four levels is rejected as FORMAT.
                            if (depth > 4) throw ProviderFailure(ProviderFailure.Reason.FORMAT)
                            when (reader.peek()) {
                                JsonToken.BEGIN_ARRAY -> {
                                    reader.beginArray()
                                    while (reader.hasNext()) {
                                        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                            val row = record(reader)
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
                                        // A numeric key becomes the channel for rows beneath it.
                                        // In {"js":{"123":[...]}}, rows without ch_id belong to
                                        // channel 123.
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

        val channelIds = liveChannelIds?.invoke() ?: emptyList()
        // Up to three global reads are made: period 24 first, then 48 twice, with 750 ms between
        // attempts. The diagnostic keeps the prefix of the last empty answer.
        for (attempt in 0 until 3) {
            val answer = readGlobal(if (attempt == 0) "24" else "48")
            if (answer.first > 0) return ImportReport(count.element)
            diagnostic = safeEvidenceLine(answer.second)
            if (attempt < 2) delay(750)
        }
        // The per-channel fallback covers at most 64 channels. It stops early only when metrics
        // are present and report at least 1000 per-channel rows.
        for (channelId in channelIds.take(64)) {
            val measuredOperation = measured?.operation("itv.get_epg_info.channel")
            try {
                val perChannel = readGlobal("24", channelId)
                measuredOperation?.let { it.rows += perChannel.first }
            } catch (_: ProviderFailure) {
                measuredOperation?.let { it.repeats++ }
            }
            if (count.element > 0 && (measured?.operations?.get("itv.get_epg_info.channel")?.rows ?: 0) >= 1_000) break
        }
        // EMPTY is raised only when neither the global reads nor the per-channel reads produced a
        // programme.
        if (count.element <= 0) {
            throw ProviderFailure(
                ProviderFailure.Reason.EMPTY,
                diagnostic = diagnostic
            )
        }
        return ImportReport(count.element)
    }
}
