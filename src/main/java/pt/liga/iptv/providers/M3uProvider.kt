/*
 * Imports an M3U playlist into catalogue sinks for the live, movie and series modules, resolves
 * playback requests and fetches XMLTV guides. catalogAll downloads the playlist through the spool.
 * If the caller supplies reports for the same fingerprint, those are returned; otherwise M3uParser
 * streams the file into a CatalogAllSink, which routes rows by kind, mints series rows and counts
 * the rows accepted per module. The guide reference found in the playlist header is stored per
 * endpoint, so epg can use it only after catalogAll has run for that endpoint. Failures are
 * rethrown as ProviderFailure with a default stage, and header-parse failures gain evidence about
 * the content type, the length and the first bytes received.
 */
package pt.liga.iptv.providers

import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipException
import kotlin.jvm.internal.Ref
import kotlin.coroutines.coroutineContext
import pt.liga.iptv.domain.CatalogItem
import pt.liga.iptv.domain.CatalogSink
import pt.liga.iptv.domain.Category
import pt.liga.iptv.domain.ContentKind
import pt.liga.iptv.domain.ImportReport
import pt.liga.iptv.domain.Module
import pt.liga.iptv.domain.PlaybackRequest
import pt.liga.iptv.domain.ProgrammeSink
import pt.liga.iptv.domain.Provider
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.domain.safeEvidenceLine

class M3uProvider(
    private val http: HttpTransport,
    private val spool: PlaylistSpool = PlaylistSpool.jvmTemporary(),
    internal val seriesCacheLimit: Int = if (Runtime.getRuntime().maxMemory() >= 192L * 1024L * 1024L) 8_192 else 4_096,
) : Provider {
    /**
     * seriesCacheLimit must lie in 1..8192; the default is 8192 when the maximum heap is at least
     * 192 MiB (201,326,592 bytes) and 4096 otherwise, and passing 0 or 10000 throws
     * IllegalArgumentException.
     */
    init { require(seriesCacheLimit in 1..8_192) }
    /**
     * base is the playlist URL after redirects, and reference is the guide address read from its
     * header, which may be relative or blank.
     */
    private data class EpgLocation(val base: String, val reference: String)

    /**
     * Keyed by config endpoint; catalogAll writes it after every import, including a reused one,
     * and epg and headerEpgPresent read it.
     */
    private val epgUrls = ConcurrentHashMap<String, EpgLocation>()
    /**
     * Records whether the last successful guide import for an endpoint came from "manual",
     * "header" or "default".
     */
    private val lastEpgOrigin = ConcurrentHashMap<String, String>()
    fun lastEpgOrigin(endpoint: String) = lastEpgOrigin[endpoint]
    /**
     * False when no import has stored a location for the endpoint or when the stored header
     * reference is blank.
     */
    fun headerEpgPresent(endpoint: String) = epgUrls[endpoint]?.reference?.isNotBlank() == true

    override suspend fun verify(config: SourceConfig): SourceConfig {
        // Issues a HEAD request whose handler ignores the response, so only transport or HTTP
        // failures raised by read make verification fail; metrics come from a StalkerObservation
        // in the coroutine context, if there is one.
        http.read(
            config.endpoint,
            config.headers,
            metrics = coroutineContext[StalkerObservation]?.transfer,
            method = "HEAD",
        ) {
            Unit
        }
        return config
    }
    /**
     * Only validates the endpoint with checkedUrl; no request is made and the config is returned
     * unchanged.
     */
    override suspend fun authenticate(config: SourceConfig): SourceConfig = config.also { checkedUrl(it.endpoint) }
    suspend fun cleanup() = spool.cleanup()
    suspend fun catalogAll(
        config: SourceConfig,
        sinks: Map<Module, CatalogSink>,
        metrics: TransferMetrics = TransferMetrics(),
        progress: suspend () -> Unit = {},
        processing: suspend () -> Unit = {},
        processingMetrics: ProcessingMetrics = ProcessingMetrics(),
        onSummary: suspend (ImportReport) -> Unit = {},
        spooled: suspend (File) -> Unit = {},
        reuse: suspend (PlaylistFingerprint) -> Map<Module, ImportReport>? = { null },
    ): Map<Module, ImportReport> {
        if (sinks.isEmpty()) return emptyMap()
        // One counter per requested module starting at 0; each counter is both the next ordinal to
        // hand out and the module's final item count.
        val accepted = sinks.keys.associateWith { 0 }.toMutableMap()
        val persistentSeries = sinks[Module.SERIES]?.indexedSeries == true
        // Without an indexed series sink every key is kept in memory; otherwise a bounded cache
        // is used and the sink is consulted once keys have been evicted from it.
        val seenSeries = HashSet<String>()
        val boundedSeriesEvicted = Ref.BooleanRef()
        // The cache gets the provider, from which seriesCacheLimit can be read, and shares the
        // eviction flag with firstSeries.
        val boundedSeries = SeriesCache(this, boundedSeriesEvicted)
        var finalUrl = config.endpoint
        var hash = ""
        var bytes = 0L
        var normalizedHash = ""
        var responseCode = 0
        var contentType: String? = null
        var contentLength = -1L
        var replay: Map<Module, ImportReport>? = null

        // summary is the ImportReport returned by the block passed to acquire, either a zero-item
        // placeholder on reuse or the parser's result.
        val summary = try {
            spool.acquire(
                http,
                config,
                metrics,
                progress,
                fingerprint = { contentHash, byteCount, headerHash ->
                    // All three are set together, so a caller reading them afterwards sees values
                    // from one playlist.
                    hash = contentHash; bytes = byteCount; normalizedHash = headerHash
                },
                responseMeta = { code, type, length ->
                    // The content type allows null, but the spool always hands over a non-null type.
                    responseCode = code; contentType = type; contentLength = length
                },
            ) { file, url, charset ->
                finalUrl = url ?: config.endpoint
                // Hands the spooled file to the caller before any reuse check or parsing.
                spooled(file)
                // A non-null result means the caller already holds reports for this playlist, so
                // parsing is skipped.
                replay = reuse(PlaylistFingerprint(hash, bytes, finalUrl, charset, normalizedHash))
                replay?.let { reusedReports ->
                    val reusedEpg = reusedReports.values.firstOrNull()
                    // The placeholder carries the epgUrl of the first reused report so that
                    // epgUrls is still refreshed below; the reused map itself is returned after
                    // that.
                    return@acquire ImportReport(0, epgUrl = reusedEpg?.epgUrl ?: "")
                }
                // Signals the switch from downloading to parsing; it is not called when reports
                // are reused.
                processing()
                try {
                    file.inputStream().use { stream ->
                        val sink = CatalogAllSink(
                            sinks,
                            this,
                            accepted,
                            persistentSeries,
                            seenSeries,
                            boundedSeries,
                            boundedSeriesEvicted,
                        )
                        // Each parsed row reaches CatalogAllSink.item, which fills accepted as a
                        // side effect.
                        M3uParser(processingMetrics).parse(stream, charset, finalUrl, sink)
                    }
                } catch (failure: ProviderFailure) {
                    // Only header-stage failures are enriched; any other failure goes unchanged to
                    // the outer handler.
                    if (failure.stage?.startsWith("m3u-header") != true) throw failure
                    // Reads up to the first 120 bytes of the spooled file as evidence of what was received.
                    val headBytes = ByteArray(120)
                    var headLength = 0
                    file.inputStream().use { head ->
                        while (headLength < headBytes.size) {
                            // A single read may return fewer bytes than asked, so the loop stops
                            // at 120 bytes or end of file; a 50-byte file gives headLength 50.
                            val read = head.read(headBytes, headLength, headBytes.size - headLength)
                            if (read < 0) break
                            headLength += read
                        }
                    }
                    // ISO-8859-1 maps every byte to one character, so decoding cannot fail
                    // whatever charset the playlist declared.
                    val headLine = safeEvidenceLine(headBytes.copyOfRange(0, headLength).toString(Charsets.ISO_8859_1))
                    val typeText = contentType.orEmpty().ifBlank { "desconhecido" }
                    // An unknown length (-1) becomes "desconhecido", while 0 stays "0".
                    val lengthText = contentLength.takeIf { it >= 0L }?.toString().orEmpty().ifBlank { "desconhecido" }
                    val startText = headLine.ifBlank { "omisso por conter dados privados ou vazio" }
                    // The HTTP status captured by responseMeta replaces the failure's own code in
                    // the rethrown error.
                    throw ProviderFailure(failure.reason, responseCode, failure.stage, failure.endpointVariant, failure.transportPhase, failure.retryAfterSeconds, "Content-Type=$typeText | Content-Length=$lengthText | início=$startText")
                }
            }
        } catch (_: ZipException) {
            // ZipException extends IOException, so it must be caught first to be reported as
            // FORMAT instead of STORAGE.
            throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "m3u-compression")
        } catch (_: IOException) {
            throw ProviderFailure(ProviderFailure.Reason.STORAGE, stage = "m3u-local")
        } catch (failure: ProviderFailure) {
            // Everything is kept except an absent stage, which becomes "m3u-catalogue".
            throw ProviderFailure(
                failure.reason,
                failure.httpCode,
                failure.stage ?: "m3u-catalogue",
                failure.endpointVariant,
                failure.transportPhase,
                failure.retryAfterSeconds,
                failure.evidence,
            )
        }
        // The redirected URL serves as the base so that a relative header reference resolves
        // against where the playlist actually came from.
        epgUrls[config.endpoint] = EpgLocation(finalUrl, summary.epgUrl)
        replay?.let { return it }
        // onSummary receives the parser's full report, including its skipped count, before that
        // count is cleared per module.
        onSummary(summary)
        // With accepted LIVE=120 and SERIES=45, the LIVE report gets 120 items and the SERIES
        // report 45 (minted series rows included), both with skipped 0.
        return sinks.keys.associateWith { summary.copy(items = accepted.getValue(it), skipped = 0) }
    }

    override suspend fun catalog(config: SourceConfig, module: Module, sink: CatalogSink): ImportReport {
        var duplicates = 0
        // catalogAll clears skipped, so the duplicate count is taken from onSummary; on reuse
        // onSummary is not called and duplicates stays 0.
        return catalogAll(config, mapOf(module to sink), onSummary = {
            duplicates = it.skipped
        })
            .getValue(module)
            .copy(skipped = duplicates)
    }

    internal fun seriesNames(item: CatalogItem): String {
        val title = item.seriesTitle
        // A blank series title is rejected as FORMAT, which aborts the whole import.
        if (title.isBlank()) throw ProviderFailure(ProviderFailure.Reason.FORMAT)
        return title
    }

    override suspend fun episodes(config: SourceConfig, series: CatalogItem, sink: CatalogSink) =
        throw ProviderFailure(ProviderFailure.Reason.UNSUPPORTED)

    /**
     * Endpoint headers are sent only when the playback URL has the endpoint's origin; item headers
     * are added afterwards, so an item value wins on a shared key.
     */
    override suspend fun resolve(config: SourceConfig, item: CatalogItem) = PlaybackRequest(
        checkedUrl(item.playback).toString(),
        (if (sameOrigin(checkedUrl(config.endpoint), checkedUrl(item.playback))) config.headers else emptyMap()) + item.headers,
        item.poster,
    )

    override suspend fun epg(config: SourceConfig, sink: ProgrammeSink): ImportReport {
        return try {
        val headerLocation = epgUrls[config.endpoint]
        val custom = config.epgFallback ?: ""
        // Precedence is the manual URL, then the stored header reference, then the configured
        // fallback; with none of them the guide is UNSUPPORTED.
        val (base, reference, origin) = when {
            config.epgUrl.isNotBlank() -> Triple(config.endpoint, config.epgUrl, "manual")
            headerLocation?.reference?.isNotBlank() == true -> Triple(headerLocation.base, headerLocation.reference, "header")
            custom.isNotBlank() -> Triple(config.endpoint, custom, "default")
            else -> throw ProviderFailure(ProviderFailure.Reason.UNSUPPORTED)
        }
        val url = runCatching { checkedUrl(base).resolve(reference)?.let { checkedUrl(it.toString()) } }.getOrNull()
            ?: throw ProviderFailure(ProviderFailure.Reason.UNSUPPORTED, stage = if (origin == "header") "epg-header-invalid" else null)
        val headers =
            if (sameOrigin(checkedUrl(config.endpoint), url)) config.headers
            else emptyMap()
        // The origin is recorded only after the read completes without failure, so a failed import
        // leaves the previous value in place.
        http.read(url.toString(), DefaultHttpHeaders.withBrowserUserAgent(headers)) { response ->
            try {
                XmlTvParser().parse(response.body!!.byteStream(), sink)
            } catch (failure: ProviderFailure) {
                // Only header-stage parse failures gain response evidence; the parser supplies the
                // start text through evidence.
                if (failure.stage?.startsWith("epg-header") != true) throw failure
                val typeText = response.header("Content-Type").orEmpty().ifBlank { "desconhecido" }
                val lengthText = response.header("Content-Length")?.toLongOrNull()?.toString().orEmpty().ifBlank { "desconhecido" }
                val startText = failure.evidence.orEmpty().ifBlank { "indisponível" }
                throw ProviderFailure(failure.reason, response.code, failure.stage, failure.endpointVariant, failure.transportPhase, failure.retryAfterSeconds, "Content-Type=$typeText | Content-Length=$lengthText | início=$startText")
            }
        }
            .also { lastEpgOrigin[config.endpoint] = origin }
        } catch (failure: ProviderFailure) {
            // As with the catalogue, an absent stage becomes "epg".
            throw ProviderFailure(
                failure.reason,
                failure.httpCode,
                failure.stage ?: "epg",
                failure.endpointVariant,
                failure.transportPhase,
                failure.retryAfterSeconds,
                failure.evidence,
            )
        }
    }

    companion object {
        /**
         * True when the series key has not been seen before in this import. Before any eviction
         * the cache holds every key seen so far, so the sink is queried only after eviction has
         * happened.
         */
        internal suspend fun firstSeries(
            persistent: Boolean,
            seriesKeys: HashSet<String>,
            seriesCache: SeriesCache,
            evicted: Ref.BooleanRef,
            key: String,
            sink: CatalogSink,
        ): Boolean {
            // Without persistence, HashSet.add returns false for a key already seen, so each
            // series is minted once.
            if (!persistent) return seriesKeys.add(key)
            if (seriesCache[key] != null) return false
            // Before any eviction a cache miss proves the key is new, so the sink lookup is
            // skipped; e.g. "s1" misses and returns true, and a second "s1" hits and returns
            // false.
            val exists = evicted.element && sink.seriesExists(key)
            seriesCache[key] = true
            return !exists
        }
    }
}

/**
 * The catalog sink: classifies items by kind, mints a series record the first time a series's
 * episodes arrive, and gives each module's items consecutive positions.
 */
private class CatalogAllSink(
    private val sinks: Map<Module, CatalogSink>,
    private val provider: M3uProvider,
    private val accepted: MutableMap<Module, Int>,
    private val persistent: Boolean,
    private val seriesKeys: HashSet<String>,
    private val seriesCache: SeriesCache,
    private val evicted: Ref.BooleanRef,
) : CatalogSink {
    /**
     * Categories are ignored; only rows are forwarded.
     */
    override suspend fun category(category: Category) {}

    override suspend fun item(item: CatalogItem) {
        val module = when (item.kind) {
            ContentKind.LIVE -> Module.LIVE
            ContentKind.MOVIE -> Module.MOVIES
            ContentKind.EPISODE, ContentKind.SERIES, ContentKind.SEASON -> Module.SERIES
        }
        // A row whose module has no sink is dropped and takes no ordinal.
        val target = sinks[module] ?: return // No target for this module; drop the row.
        // Mint the series record when the first episode of a series arrives.
        if (module == Module.SERIES && item.kind == ContentKind.EPISODE) {
            // The series identity is the episode's parentKey, so episodes of one series share a
            // single minted row.
            val minted = M3uProvider.firstSeries(persistent, seriesKeys, seriesCache, evicted, item.parentKey, target)
            if (minted) {
                // The adult flag is derived from the resolved series name.
                val name = provider.seriesNames(item)
                // The series row takes the ordinal before its first episode; with SERIES at 7 the
                // series row gets 7, the episode 8, and the counter ends at 9.
                val ordinal = accepted.getValue(module)
                target.item(
                    item.copy(
                        key = item.parentKey, // A series row's key is its parentKey.
                        parentKey = item.parentKey,
                        name = name,
                        kind = ContentKind.SERIES,
                        ordinal = ordinal,
                        poster = "",
                        headers = emptyMap(),
                        playback = "",
                        season = 0,
                        episode = 0,
                        adult = AdultContent.identified(emptyMap(), name, item.categoryName),
                    ),
                )
                accepted[module] = ordinal + 1
            }
        }
        val ordinal = accepted.getValue(module)
        // Every forwarded row, whether live, movie, episode, series or season, takes the next
        // ordinal of its module.
        target.item(item.copy(ordinal = ordinal))
        accepted[module] = ordinal + 1
    }
}
