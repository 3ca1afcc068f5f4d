/*
 * Talks to an Xtream-style panel over HTTP. It builds player_api.php URLs that carry the source's
 * credentials, streams each JSON reply through a JsonReader-based reader into catalog or programme
 * sinks, and builds playback URLs for live, movie, episode and replay content. Public operations
 * go through json(), which hands api()'s URL to HttpTransport.read with a consumer from
 * readJsonBody that wraps the action-specific reader. Readers report counts and flags back through
 * Ref holders created by the caller. Replay state is cached per source identity in three
 * concurrent maps. replaySupport fills them, and channelReplaySupported and resolveReplay read
 * them.
 */
package pt.liga.iptv.providers

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.MalformedJsonException
import java.io.IOException
import java.io.Reader
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive
import okhttp3.Response
import okhttp3.HttpUrl
import pt.liga.iptv.domain.CatalogItem
import pt.liga.iptv.domain.CatalogSink
import pt.liga.iptv.domain.Category
import pt.liga.iptv.domain.ContentKind
import pt.liga.iptv.domain.ImportReport
import pt.liga.iptv.domain.Module
import pt.liga.iptv.domain.PlaybackRequest
import pt.liga.iptv.domain.Programme
import pt.liga.iptv.domain.ProgrammeSink
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.Provider
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.ReplaySupport
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.domain.stableKey

/**
 * Holds no source settings of its own. Every URL, credential and header comes from the
 * SourceConfig passed to each call, so one instance can serve several sources, and replay caches
 * are separated by replayKey.
 */
class XtreamProvider(private val http: HttpTransport) : Provider {
    /**
     * Replay verdict per replayKey. It is true only when at least one live row had an archive, and
     * false when none did or when the scan failed with UNSUPPORTED, EMPTY or FORMAT.
     */
    private val replaySupportCache = ConcurrentHashMap<String, Boolean>()
    /**
     * Per-key map from stream id to its catch-up URL template. It is written only for sources
     * where replay was found and is removed otherwise.
     */
    private val replayTemplates = ConcurrentHashMap<String, Map<String, String>>()
    /**
     * Per-key set of stream ids with an archive. A key is present only after a get_live_streams
     * scan finished without error, which channelReplaySupported uses as its "already checked"
     * test.
     */
    private val replayChannels = ConcurrentHashMap<String, Set<String>>()

    private fun base(config: SourceConfig): HttpUrl {
        val endpoint = checkedUrl(config.endpoint)
        return endpoint.newBuilder().apply {
            encodedPath(endpoint.encodedPath.removeSuffix("player_api.php").trimEnd('/') + "/")
            query(null)
        }.build()
    }

    /**
     * Appends player_api.php to the root and adds username and password first, then action if it
     * is not blank, then params in map iteration order. A blank action yields the bare account
     * request used by authenticate and probeApi.
     */
    private fun api(config: SourceConfig, action: String = "", params: Map<String, String> = emptyMap()): String = base(config).newBuilder().addPathSegment("player_api.php").addQueryParameter("username", config.username).addQueryParameter("password", config.password).apply {
        if (action.isNotBlank()) addQueryParameter("action", action)
        params.forEach { (name, value) -> addQueryParameter(name, value) }
    }.build().toString()

    /**
     * Blank credentials fail before any request is made. The account is accepted only when
     * user_info.auth is exactly "1" and user_info.status lowercases to "active", and the config is
     * returned unchanged.
     */
    override suspend fun authenticate(config: SourceConfig): SourceConfig {
        if (config.username.isBlank() || config.password.isBlank()) throw ProviderFailure(ProviderFailure.Reason.INVALID_CONFIG)
        // The empty action routes this reply through readJsonBody's control branch, which wraps
        // the input in MetadataReader and rejects anything after the first JSON value.
        val root = json(config, "", emptyMap(), authenticateResultReader())
        if (root.value("user_info.auth") != "1" || root.value("user_info.status").lowercase() != "active") throw ProviderFailure(ProviderFailure.Reason.AUTH)
        return config
    }

    /**
     * Passes along the transfer metrics of a StalkerObservation found in the calling coroutine's
     * context, or null when there is none.
     */
    private suspend fun <T> json(config: SourceConfig, action: String, params: Map<String, String>, read: suspend JsonReader.() -> T): T = http.read(
        api(config, action, params), config.headers, metrics = coroutineContext[StalkerObservation.Key]?.transfer,
        consume = readJsonBody(action, read),
    )

    /**
     * Makes two sequential requests, categories first and then streams, and the report counts only
     * the stream rows emitted. Series use get_series rather than a get_series_streams action.
     */
    override suspend fun catalog(config: SourceConfig, module: Module, sink: CatalogSink): ImportReport {
        val prefix = when (module) { Module.LIVE -> "live"; Module.MOVIES -> "vod"; Module.SERIES -> "series" }
        // Category ordinals start at 0 and follow the order of named categories in the reply.
        val groupOrdinal = Ref.IntRef()
        json(config, "get_${prefix}_categories", emptyMap(), catalogCategoryReader(sink, this, module, groupOrdinal))
        val count = Ref.IntRef()
        json(config, if (module == Module.SERIES) "get_series" else "get_${prefix}_streams", emptyMap(), catalogStreamReader(module, sink, count, this, config, prefix))
        return ImportReport(count.element)
    }

    /**
     * Non-movie items and items without a provider id return "" without a request. Otherwise
     * several candidate dotted keys from the flattened get_vod_info reply are passed to value, and
     * the result is trimmed and cut to 3,000 characters.
     */
    override suspend fun movieSynopsis(config: SourceConfig, item: CatalogItem): String = if (item.kind != ContentKind.MOVIE || item.providerId.isBlank()) "" else json(config, "get_vod_info", mapOf("vod_id" to item.providerId), movieSynopsisRow()).value(
        "info.plot", "info.description", "info.overview", "movie_data.plot", "movie_data.description", "plot", "description",
    ).trim().take(3_000)

    /**
     * Including the module name keeps the same panel category id distinct across live, movie and
     * series listings.
     */
    internal fun category(module: Module, id: String) = stableKey("xtream-category", module.name, id)

    /**
     * Header entries are sorted by lowercased name and joined with NUL separators, so header order
     * does not change the key. For example, {Referer=x, accept=y} gives "accept\0y\0referer\0x".
     * Names are lowercased but values keep their case.
     */
    private fun replayKey(config: SourceConfig): String {
        val headerIdentity = config.headers.entries.sortedWith(replayKeyComparator())
            .joinToString("\u0000") { "${it.key.lowercase()}\u0000${it.value}" }
        return stableKey("xtream-replay", config.endpoint, config.username, config.password, headerIdentity)
    }

    /**
     * A cached verdict answers without any network call. A scan fills all three maps on success.
     */
    override suspend fun replaySupport(config: SourceConfig): ReplaySupport {
        val key = replayKey(config)
        replaySupportCache[key]?.let { cached ->
            return if (cached) ReplaySupport.AVAILABLE else ReplaySupport.UNSUPPORTED
        }
        val found = Ref.BooleanRef()
        val templates = HashMap<String, String>()
        val channels = HashSet<String>()
        return try {
            // found, channels and templates are filled by the reader and copied into the caches
            // only after the whole reply has parsed.
            json(config, "get_live_streams", emptyMap(), replaySupportReader(found, channels, templates))
            replaySupportCache[key] = found.element
            replayChannels[key] = channels.toSet()
            if (found.element) replayTemplates[key] = templates.toMap() else replayTemplates.remove(key)
            if (found.element) ReplaySupport.AVAILABLE else ReplaySupport.UNSUPPORTED
        } catch (ex: CancellationException) {
            throw ex
        } catch (error: ProviderFailure) {
            // Only these reasons are cached as false, so later calls skip the request. Other
            // failures return UNSUPPORTED without caching, and the next call retries.
            if (error.reason in setOf(ProviderFailure.Reason.UNSUPPORTED, ProviderFailure.Reason.EMPTY, ProviderFailure.Reason.FORMAT)) replaySupportCache[key] = false
            ReplaySupport.UNSUPPORTED
        } catch (_: Exception) { ReplaySupport.UNSUPPORTED }
    }

    /**
     * Whether the given live channel is listed as having a replay archive. Loads the source's
     * replay support first when it has not been checked yet.
     */
    suspend fun channelReplaySupported(config: SourceConfig, streamId: String): Boolean {
        // A blank stream id is answered false without a request.
        if (streamId.isBlank()) return false
        val key = replayKey(config)
        // If a failure was cached as false, replaySupport returns early without storing channels,
        // so the lookup below yields false.
        if (!replayChannels.containsKey(key)) replaySupport(config)
        return replayChannels[key]?.contains(streamId) == true
    }

    override suspend fun resolveReplay(config: SourceConfig, item: CatalogItem, programme: Programme): PlaybackRequest {
        if (item.kind != ContentKind.LIVE || item.providerId.isBlank()) throw ProviderFailure(ProviderFailure.Reason.UNSUPPORTED, stage = "replay-channel")
        // Membership is enforced only when a scan has stored a channel set for this source.
        // Without one, any live item goes on to URL building.
        replayChannels[replayKey(config)]?.let { streams ->
            if (item.providerId !in streams) throw ProviderFailure(ProviderFailure.Reason.UNSUPPORTED, stage = "replay-canal-sem-arquivo")
        }
        // Times go from milliseconds to seconds by integer division. For example, startsAt
        // 10_000_500 and endsAt 13_600_500 give begin 10_000 and duration 3_600.
        val begin = programme.startsAt / 1_000
        val duration = (programme.endsAt - programme.startsAt) / 1_000
        // Replay is allowed only for programmes that have already ended and have a positive start
        // and length.
        if (begin <= 0 || duration <= 0 || programme.endsAt > System.currentTimeMillis()) throw ProviderFailure(ProviderFailure.Reason.UNSUPPORTED, stage = "replay-janela")
        val template = replayTemplates[replayKey(config)]?.get(item.providerId)
        // A panel template has its placeholders, including backslash-escaped forms, filled with
        // begin, begin + duration and duration. Without a template, the URL falls back to
        // streaming/timeshift.php on the panel root with credentials, the stream id, utc and
        // duration.
        val url = if (!template.isNullOrBlank()) template
            .replace("{utc_begin}", begin.toString())
            .replace("{utc_start}", begin.toString())
            .replace("{utc_end}", (begin + duration).toString())
            .replace("{duration}", duration.toString())
            .replace("\\{utc_begin\\}", begin.toString())
            .replace("\\{duration\\}", duration.toString())
        else base(config).newBuilder().addPathSegment("streaming").addPathSegment("timeshift.php")
            .addQueryParameter("username", config.username).addQueryParameter("password", config.password)
            .addQueryParameter("stream", "live").addQueryParameter("stream_id", item.providerId)
            .addQueryParameter("utc", begin.toString()).addQueryParameter("duration", duration.toString())
            .build().toString()
        val target = checkedUrl(url)
        // Source headers are attached only when sameOrigin holds for the final URL and the panel
        // root, so a template that points at another host gets none.
        return PlaybackRequest(target.toString(), if (sameOrigin(target, base(config))) config.headers else emptyMap())
    }

    internal fun stream(config: SourceConfig, module: String, id: String, extension: String): String = base(config).newBuilder().addPathSegment(if (module == "vod") "movie" else module).addPathSegment(config.username).addPathSegment(config.password).addPathSegment("$id.$extension").build().toString()

    override suspend fun episodes(config: SourceConfig, series: CatalogItem, sink: CatalogSink): ImportReport {
        val count = Ref.IntRef()
        // One get_series_info request. The reader emits every episode and advances count, which
        // becomes the report.
        json(config, "get_series_info", mapOf("series_id" to series.providerId), episodesReader(sink, series, count, this, config))
        return ImportReport(count.element)
    }

    /**
     * Any exception from checkedUrl or sameOrigin counts as a different origin and yields no
     * headers.
     */
    internal fun playbackHeaders(config: SourceConfig, url: String): Map<String, String> =
        if (runCatching { sameOrigin(checkedUrl(url), base(config)) }.getOrDefault(false)) config.headers else emptyMap()

    /**
     * Returns false without a request for a non-Xtream protocol, blank credentials or an endpoint
     * that checkedUrl rejects. Any non-cancellation error during the request also gives false.
     */
    suspend fun probeApi(config: SourceConfig): Boolean {
        if (config.protocol != Protocol.XTREAM || config.username.isBlank() || config.password.isBlank()) return false
        runCatching { checkedUrl(config.endpoint) }.getOrNull() ?: return false
        return try {
            http.read(api(config), config.headers, metrics = coroutineContext[StalkerObservation.Key]?.transfer, consume = probeApiReader())
        } catch (ex: CancellationException) {
            throw ex
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Reuses the headers stored on the item at catalog time, and only when its playback URL shares
     * the panel's origin.
     */
    override suspend fun resolve(config: SourceConfig, item: CatalogItem) = PlaybackRequest(checkedUrl(item.playback).toString(), if (sameOrigin(checkedUrl(item.playback), base(config))) item.headers else emptyMap())

    override suspend fun epg(config: SourceConfig, sink: ProgrammeSink): ImportReport {
        // A configured epgUrl takes precedence over the panel's xmltv.php.
        val url = config.epgUrl.ifBlank { base(config).newBuilder().addPathSegment("xmltv.php").addQueryParameter("username", config.username).addQueryParameter("password", config.password).build().toString() }
        // A browser user agent is added by DefaultHttpHeaders. Accept-Encoding: gzip is added
        // unless some casing of that header already exists, matching the compressed read below.
        val headers = DefaultHttpHeaders.withBrowserUserAgent(if (sameOrigin(base(config), checkedUrl(url))) config.headers else emptyMap()).let { current ->
            if (current.keys.any { it.equals("Accept-Encoding", true) }) current else current + ("Accept-Encoding" to "gzip")
        }
        return http.read(url, headers, compressed = true, consume = epgReader(sink))
    }

    suspend fun shortEpg(config: SourceConfig, streamId: String, sink: ProgrammeSink, limit: Int = 12): Int {
        // A blank stream id returns 0 without a request. The result counts only the programmes
        // actually sent to the sink.
        if (streamId.isBlank()) return 0
        val count = Ref.IntRef()
        json(config, "get_short_epg", mapOf("stream_id" to streamId), shortEpgReader(count, limit, sink, streamId))
        return count.element
    }

    private fun <T> readJsonBody(action: String, read: suspend JsonReader.() -> T): suspend (Response) -> T = { response ->
        try {
            // Every reply is read through StalkerLiteralReader. Only blank-action control replies
            // also pass through MetadataReader.
            response.body!!.charStream().let {
                val input = StalkerLiteralReader(it)
                val source: Reader = if (action.isBlank()) {
                    MetadataReader(input, stage = "xtream-control-size")
                } else input
                JsonReader(source).use { reader ->
                    val root = reader.read()
                    // For control replies, a second value or trailing content after the root makes
                    // the response a FORMAT failure.
                    if (action.isBlank() && reader.peek() != JsonToken.END_DOCUMENT) {
                        throw ProviderFailure(ProviderFailure.Reason.FORMAT)
                    }
                    root
                }
            }
        } catch (exception: CancellationException) {
            // java.util.concurrent.CancellationException is an IllegalStateException, so it must
            // be caught before the generic Exception branch to stay a cancellation.
            throw exception
        } catch (exception: ProviderFailure) {
            throw exception
        } catch (exception: MalformedJsonException) {
            // MalformedJsonException extends IOException, so this branch must precede the
            // IOException one, or malformed JSON would surface as an I/O error instead of FORMAT.
            throw ProviderFailure(ProviderFailure.Reason.FORMAT)
        } catch (exception: IOException) {
            // Plain I/O errors pass through unchanged, so transport problems stay distinct from
            // FORMAT.
            throw exception
        } catch (exception: Exception) {
            throw ProviderFailure(ProviderFailure.Reason.FORMAT)
        }
    }

    /**
     * The whole get_vod_info reply is flattened into one map for movieSynopsis's key lookup.
     */
    private fun movieSynopsisRow(): suspend JsonReader.() -> Map<String, String> = { record() }

    private fun probeApiReader(): suspend (Response) -> Boolean = { response ->
        response.body!!.charStream().use { stream ->
        val buffer = CharArray(4_096)
        // Only what a single read returns, at most 4,096 characters, is searched for the
        // "user_info" key. The rest of the body is not read.
        val length = stream.read(buffer)
        val text = if (length <= 0) "" else String(buffer, 0, length)
        text.contains("\"user_info\"")
    }
    }

    /**
     * Orders entries by lowercased key.
     */
    private fun replayKeyComparator(): Comparator<Map.Entry<String, String>> = Comparator { a, b ->
        compareValues(a.key.lowercase(), b.key.lowercase())
    }

    /**
     * Expects one top-level object and skips every member except "episodes". That member must be
     * an object of season-number keys, each holding an array of episode rows.
     */
    private fun episodesReader(
        sink: CatalogSink,
        series: CatalogItem,
        count: Ref.IntRef,
        provider: XtreamProvider,
        config: SourceConfig,
    ): suspend JsonReader.() -> Unit = {
        val reader = this
        reader.beginObject()
        var found = false
        while (reader.hasNext()) {
            if (reader.nextName() != "episodes") { reader.skipValue(); continue }
            found = true
            if (reader.peek() != JsonToken.BEGIN_OBJECT) throw ProviderFailure(ProviderFailure.Reason.FORMAT)
            reader.beginObject()
            while (reader.hasNext()) {
                // Season keys must parse as integers, so "1" gives 1, while a key like "S1" fails
                // the whole import with FORMAT.
                val season = reader.nextName().toIntOrNull() ?: throw ProviderFailure(ProviderFailure.Reason.FORMAT)
                reader.beginArray()
                while (reader.hasNext()) {
                    // Checks for cancellation once per episode so a long series stops promptly.
                    coroutineContext.ensureActive()
                    val row = reader.record()
                    val id = row.value("id")
                    // Episodes without a container_extension are requested as .mp4.
                    val extension = row.value("container_extension").ifBlank { "mp4" }
                    // A row without an id aborts with FORMAT. Episodes already sent to the sink
                    // are not withdrawn.
                    if (id.isBlank()) throw ProviderFailure(ProviderFailure.Reason.FORMAT)
                    // Arguments are evaluated left to right, so the key's suffix reads count
                    // before count.element++ advances it. The key suffix therefore equals the
                    // ordinal; the third episode gets suffix "2" and ordinal 2, which keeps keys
                    // distinct even when ids repeat.
                    sink.item(
                        CatalogItem(
                            stableKey("xtream-episode", series.key, id, count.element.toString()),
                            id,
                            series.categoryKey,
                            "",
                            row.value("title", "name").ifBlank {
                                "Episódio ${row.int("episode_num")}"
                            },
                            ContentKind.EPISODE,
                            count.element++,
                            row.value("direct_source").ifBlank {
                                // direct_source wins when present; otherwise the URL is the
                                // panel's series path.
                                provider.stream(config, "series", id, extension)
                            },
                            provider.playbackHeaders(
                                config,
                                row.value("direct_source").ifBlank {
                                    // Computes the same playback URL again, so headers match the
                                    // URL stored above.
                                    provider.stream(config, "series", id, extension)
                                },
                            ),
                            description = row.value("info.plot", "plot"),
                            parentKey = series.key,
                            season = season,
                            episode = row.int("episode_num"),
                            adult = AdultContent.identified(row, row.value("title", "name")),
                        ),
                    )
                }
                reader.endArray()
            }
            reader.endObject()
        }
        reader.endObject()
        if (!found || reader.peek() != JsonToken.END_DOCUMENT) {
            // Fails when no "episodes" member was seen or when content follows the root object.
            throw ProviderFailure(ProviderFailure.Reason.FORMAT)
        }
    }

    /** user_info and server_info of the account, flattened to dotted keys. */
    private fun authenticateResultReader(): suspend JsonReader.() -> Map<String, String> = { record() }

    /** get_*_categories: an array of category_id/category_name rows; unnamed rows are left out. */
    private fun catalogCategoryReader(
        sink: CatalogSink,
        provider: XtreamProvider,
        module: Module,
        ordinal: Ref.IntRef,
    ): suspend JsonReader.() -> Unit = {
        records { row ->
            val id = row.value("category_id")
            // Rows missing an id or a name are skipped and do not consume an ordinal.
            val name = row.value("category_name")
            if (id.isNotBlank() && name.isNotBlank()) {
                // The adult flag is derived from the row and the category name by
                // AdultContent.identified.
                sink.category(Category(provider.category(module, id), name, ordinal.element++, AdultContent.identified(row, name = name)))
            }
        }
    }

    /**
     * get_live_streams, get_vod_streams and get_series: one item per row. Live and movie rows play
     * their direct_source or the panel's stream path; series rows have their episodes loaded later.
     */
    private fun catalogStreamReader(
        module: Module,
        sink: CatalogSink,
        count: Ref.IntRef,
        provider: XtreamProvider,
        config: SourceConfig,
        prefix: String,
    ): suspend JsonReader.() -> Unit = {
        records { row ->
            val id = row.value(if (module == Module.SERIES) "series_id" else "stream_id")
            // The name comes from the "name" key or the "title" key of the row.
            val name = row.value("name", "title")
            // A row without an id or a name fails the whole listing.
            if (id.isBlank() || name.isBlank()) throw ProviderFailure(ProviderFailure.Reason.FORMAT)
            // Series rows get no playback URL and therefore no headers.
            val kind = when (module) { Module.LIVE -> ContentKind.LIVE; Module.MOVIES -> ContentKind.MOVIE; Module.SERIES -> ContentKind.SERIES }
            val playback = if (module == Module.SERIES) "" else row.value("direct_source").ifBlank {
                // Live streams are always requested as .ts, while movies use their
                // container_extension or .mp4.
                provider.stream(config, prefix, id, if (module == Module.LIVE) "ts" else row.value("container_extension").ifBlank { "mp4" })
            }
            // The category key is built even when category_id is blank, and the ordinal counts
            // every emitted row across the listing.
            sink.item(
                CatalogItem(
                    stableKey("xtream", module.name, id),
                    id,
                    provider.category(module, row.value("category_id")),
                    "",
                    name,
                    kind,
                    count.element++,
                    playback,
                    if (playback.isBlank()) emptyMap() else provider.playbackHeaders(config, playback),
                    epgId = row.value("epg_channel_id"),
                    description = row.value("plot"),
                    poster = row.value("stream_icon", "cover"),
                    adult = AdultContent.identified(row, name),
                ),
            )
        }
    }

    /**
     * Live rows with tv_archive set and a positive tv_archive_duration have replay; a row's
     * catch-up template, when it gives one, is kept for resolveReplay.
     */
    private fun replaySupportReader(
        found: Ref.BooleanRef,
        channels: HashSet<String>,
        templates: HashMap<String, String>,
    ): suspend JsonReader.() -> Unit = {
        records { row ->
            val id = row.value("stream_id")
            // A row counts only with a non-blank id, a tv_archive flag accepted by
            // StalkerVariants.flag and an archive duration above zero.
            if (id.isNotBlank() && StalkerVariants.flag(row, "tv_archive") && row.int("tv_archive_duration") > 0) {
                found.element = true
                channels += id
                // Both spellings of the catch-up key are checked, and a blank template is not
                // stored.
                row.value("catchup_source", "catchup-source").takeIf { it.isNotBlank() }?.let { templates[id] = it }
            }
        }
    }

    /** get_short_epg: epg_listings rows, titles and descriptions in base64, up to [limit] programmes. */
    private fun shortEpgReader(
        count: Ref.IntRef,
        limit: Int,
        sink: ProgrammeSink,
        streamId: String,
    ): suspend JsonReader.() -> Unit = {
        fun text(value: String) = runCatching { String(Base64.getDecoder().decode(value), Charsets.UTF_8) }.getOrDefault(value)
        records { row ->
            if (count.element >= limit) return@records
            // Timestamps arrive in seconds and are converted to milliseconds. A missing value
            // gives 0, which the check below rejects.
            val start = row.long("start_timestamp") * 1_000
            val end = row.long("stop_timestamp") * 1_000
            // Titles are decoded from base64 as UTF-8. Text that does not decode is kept as it is.
            val title = text(row.value("title"))
            // Rows with no start, a non-positive span or a blank title are skipped and do not
            // count toward the limit.
            if (start > 0 && end > start && title.isNotBlank()) {
                sink.programme(Programme(streamId, start, end, title, text(row.value("description"))))
                count.element++
            }
        }
    }

    /** xmltv.php: the guide goes to the XMLTV parser as it arrives. */
    private fun epgReader(sink: ProgrammeSink): suspend (Response) -> ImportReport = { response ->
        XmlTvParser().parse(response.body!!.byteStream(), sink)
    }
}
