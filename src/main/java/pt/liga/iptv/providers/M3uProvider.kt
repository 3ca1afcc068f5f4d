package pt.liga.iptv.providers

import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipException
import kotlin.coroutines.coroutineContext
import pt.liga.iptv.domain.CatalogItem
import pt.liga.iptv.domain.CatalogSink
import pt.liga.iptv.domain.ImportReport
import pt.liga.iptv.domain.Module
import pt.liga.iptv.domain.PlaybackRequest
import pt.liga.iptv.domain.ProgrammeSink
import pt.liga.iptv.domain.Provider
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.SourceConfig

class M3uProvider(
    private val http: HttpTransport,
    private val spool: PlaylistSpool = PlaylistSpool.jvmTemporary(),
    private val seriesCacheLimit: Int = if (Runtime.getRuntime().maxMemory() >= 192L * 1024L * 1024L) 8_192 else 4_096,
) : Provider {
    /**
     * The default is 8192 when the maximum heap is at least 192 MiB (201326592 bytes), otherwise
     * 4096.
     */
    init { require(seriesCacheLimit in 1..8_192) }
    private data class EpgLocation(val base: String, val reference: String)

    private val epgUrls = ConcurrentHashMap<String, EpgLocation>()
    private val lastEpgOrigin = ConcurrentHashMap<String, String>()
    fun lastEpgOrigin(endpoint: String) = lastEpgOrigin[endpoint]
    fun headerEpgPresent(endpoint: String) = epgUrls[endpoint]?.reference?.isNotBlank() == true

    override suspend fun verify(config: SourceConfig): SourceConfig {
        http.read(
            config.endpoint,
            config.headers,
            metrics = coroutineContext[StalkerObservation]?.transfer,
            method = "HEAD",
        ) { }
        return config
    }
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
        // With no sinks, nothing is downloaded.
        if (sinks.isEmpty()) return emptyMap()
        val accepted = sinks.keys.associateWith { 0 }.toMutableMap()
        val persistentSeries = sinks[Module.SERIES]?.indexedSeries == true
        // Without an indexed series sink every key is kept in memory; otherwise a bounded cache
        // is used and the sink is consulted once keys have been evicted from it.
        val seenSeries = if (persistentSeries) null else HashSet<String>()
        var boundedSeriesEvicted = false
        val boundedSeries = object : LinkedHashMap<String, Boolean>() {
            // Insertion-ordered map, so the oldest inserted key is dropped once size exceeds
            // seriesCacheLimit, and the eviction flag stays set for the rest of this import.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean =
                (size > seriesCacheLimit).also { if (it) boundedSeriesEvicted = true }
        }
        var finalUrl = config.endpoint
        var hash = ""
        var bytes = 0L
        var normalizedHash = ""
        var responseCode = 0
        var contentType = ""
        var contentLength = -1L
        var replay: Map<Module, ImportReport>? = null

        // True when the series key has not been seen before in this import.
        suspend fun firstSeries(key: String, sink: CatalogSink): Boolean {
            // Before any eviction the cache holds every key seen so far, so the sink is queried
            // only after eviction has happened.
            if (!persistentSeries) return seenSeries!!.add(key)
            if (boundedSeries[key] != null) return false
            val exists = boundedSeriesEvicted && sink.seriesExists(key)
            boundedSeries[key] = true
            return !exists
        }

        val summary = try {
            spool.acquire(
                http,
                config,
                metrics,
                progress,
                onHash = { contentHash, byteCount, headerHash ->
                    hash = contentHash; bytes = byteCount; normalizedHash = headerHash
                },
                onResponse = { code, type, length ->
                    responseCode = code; contentType = type; contentLength = length
                },
                { url, file, input ->
                    finalUrl = url
                    spooled(file)
                    // The fingerprint uses whatever onHash has stored so far; if it has not run,
                    // the values are still "" and 0.
                    replay = reuse(PlaylistFingerprint(hash, bytes, normalizedHash))
                    // A reused result ends acquire with its first report, which keeps the return
                    // type of acquire; the full map is returned later.
                    replay?.values?.firstOrNull()?.let { return@acquire it }
                    processing()
                    M3uImporter.importCatalogsWithReplay(
                        finalUrl,
                        input,
                        responseCode,
                        contentType,
                        contentLength,
                        processingMetrics,
                        sinks,
                        this,
                        accepted,
                    ) { item, sink -> firstSeries(seriesNames(item), sink) }
                },
            )
        } catch (_: ZipException) {
            // ZipException is a subclass of IOException, so it must be caught first to be reported
            // as a format failure rather than a storage one.
            throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "m3u-compression")
        } catch (_: IOException) {
            throw ProviderFailure(ProviderFailure.Reason.STORAGE, stage = "m3u-local")
        } catch (failure: ProviderFailure) {
            // The failure is rethrown unchanged, except that a stage is filled in only when it was
            // absent.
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
        // Recorded even on the reuse path, so header-based EPG lookup still works after a replayed
        // import.
        epgUrls[config.endpoint] = EpgLocation(finalUrl, summary.epgUrl)
        replay?.let { return it }
        onSummary(summary)
        // Every module shares one summary but gets its own accepted count; skipped is zeroed here,
        // and catalog restores it from onSummary.
        return sinks.keys.associateWith { summary.copy(accepted = accepted.getValue(it), skipped = 0) }
    }

    override suspend fun catalog(config: SourceConfig, module: Module, sink: CatalogSink): ImportReport {
        var duplicates = 0
        return catalogAll(config, mapOf(module to sink), onSummary = { duplicates += it.skipped })
            .getValue(module)
            .copy(skipped = duplicates)
    }

    private fun seriesNames(item: CatalogItem): String {
        val title = item.seriesTitle
        // A blank series title cannot act as a dedup key and is rejected as a format failure.
        if (title.isBlank()) throw ProviderFailure(ProviderFailure.Reason.FORMAT)
        return title
    }

    override suspend fun episodes(config: SourceConfig, series: CatalogItem, sink: CatalogSink) =
        throw ProviderFailure(ProviderFailure.Reason.UNSUPPORTED)

    override suspend fun resolve(config: SourceConfig, item: CatalogItem) = PlaybackRequest(
        checkedUrl(item.playback).toString(),
        (if (sameOrigin(checkedUrl(config.endpoint), checkedUrl(item.playback))) config.headers else emptyMap()) + item.headers,
        item.poster,
    )

    override suspend fun epg(config: SourceConfig, sink: ProgrammeSink): ImportReport {
        return try {
        val headerLocation = epgUrls[config.endpoint]
        val custom = config.epgFallback ?: ""
        // Precedence is a manual URL, then the playlist header, then the configured fallback.
        val (base, reference, origin) = when {
            config.epgUrl.isNotBlank() -> Triple(config.endpoint, config.epgUrl, "manual")
            headerLocation?.reference?.isNotBlank() == true -> Triple(headerLocation.base, headerLocation.reference, "header")
            custom.isNotBlank() -> Triple(config.endpoint, custom, "default")
            else -> throw ProviderFailure(ProviderFailure.Reason.UNSUPPORTED)
        }
        // Relative references resolve against the base, which for header URLs is the final
        // playlist URL. Any parse failure becomes UNSUPPORTED.
        val url = runCatching { checkedUrl(base).resolve(reference)?.let { checkedUrl(it.toString()) } }.getOrNull()
            ?: throw ProviderFailure(ProviderFailure.Reason.UNSUPPORTED, stage = if (origin == "header") "epg-header-invalid" else null)
        val headers =
            if (sameOrigin(checkedUrl(config.endpoint), url)) config.headers
            else emptyMap()
        // The origin is recorded only after a successful read.
        http.read(url.toString(), DefaultHttpHeaders.withBrowserUserAgent(headers)) { input ->
            XmltvImporter.importProgrammes(input, sink)
        }
            .also { lastEpgOrigin[config.endpoint] = origin }
        } catch (failure: ProviderFailure) {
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
}
