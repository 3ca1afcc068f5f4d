package pt.liga.iptv.providers

import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets
import pt.liga.iptv.domain.CatalogSink
import pt.liga.iptv.domain.ImportReport
import pt.liga.iptv.domain.Module
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.safeEvidenceLine

internal class CatalogAllStep(
    private val responseUrl: Ref.ObjectRef<String>,
    private val spooled: suspend (File) -> Unit,
    private val reused: Ref.ObjectRef<Map<Module, ImportReport>?>,
    private val reuse: suspend (PlaylistFingerprint) -> Map<Module, ImportReport>?,
    private val hash: Ref.ObjectRef<String>,
    private val length: Ref.LongRef,
    private val normalizedHash: Ref.ObjectRef<String?>,
    private val processing: suspend () -> Unit,
    private val responseCode: Ref.IntRef,
    private val responseContentType: Ref.ObjectRef<String?>,
    private val responseContentLength: Ref.LongRef,
    private val processingMetrics: ProcessingMetrics,
    private val sinks: Map<Module, CatalogSink>,
    private val provider: M3uProvider,
    private val accepted: Map<Module, Int>,
    private val persistent: Boolean,
    private val seriesKeys: HashSet<String>,
    private val seriesCache: SeriesCache,
    private val evicted: Ref.BooleanRef,
) {
    /**
     * Records the final URL and spools the file, then returns early if the fingerprint matches an
     * earlier import; otherwise parses the spooled file.
     */
    suspend operator fun invoke(file: File, finalUrl: String, charset: String): ImportReport {
                responseUrl.element = finalUrl
                spooled(file)

                // hash, length and normalizedHash are read only after spooled(file) has run, so
                // the fingerprint sees whatever that callback stored.
                reused.element = reuse(
                    PlaylistFingerprint(
                        hash.element,
                        length.element,
                        finalUrl,
                        charset,
                        normalizedHash.element,
                    )
                )
                reused.element?.let { reusedReports ->
                    val reusedEpg = reusedReports.values.firstOrNull()
                    // A reused import reports zero entries; the EPG URL comes from the map's first
                    // entry, or is empty if the map is empty.
                    val reusedReport = ImportReport(0, epgUrl = reusedEpg?.epgUrl ?: "")
                    return reusedReport
                }

                // Runs only when nothing was reused.
                processing()
                try {
                    val report = file.inputStream().use { stream ->
                        val sink = CatalogAllSink(
                            sinks,
                            provider,
                            accepted,
                            persistent,
                            seriesKeys,
                            seriesCache,
                            evicted,
                        )
                        M3uParser(processingMetrics).parse(
                            stream,
                            charset,
                            finalUrl,
                            sink
                        )
                    }
                    return report
                } catch (failure: ProviderFailure) {
                    // Only m3u-header failures get response evidence; any other failure is
                    // rethrown unchanged.
                    if (failure.stage?.startsWith("m3u-header") != true) throw failure
                    // Reads up to the first 120 bytes of the spooled file as evidence of what was received.
                    val rg_bufferHead = ByteArray(120)
                    var rg_head = 0
                    // read may return fewer bytes than asked, so this loops until 120 bytes or end
                    // of file.
                    file.inputStream().use { head ->
                        while (rg_head < rg_bufferHead.size) {
                            val read = head.read(rg_bufferHead, rg_head, rg_bufferHead.size - rg_head)
                            if (read < 0) break
                            rg_head += read
                        }
                    }
                    // ISO-8859-1 maps every byte to a character, so binary data never fails to
                    // decode.
                    val rg_line = rg_bufferHead.copyOfRange(0, rg_head).toString(Charsets.ISO_8859_1).safeEvidenceLine()
                    val rg_type = responseContentType.element.orEmpty().ifBlank { "desconhecido" }
                    // A negative length, such as -1 for unknown, is shown as "desconhecido".
                    val rg_size = responseContentLength.element.takeIf { it >= 0L }?.toString().orEmpty().ifBlank { "desconhecido" }
                    val rg_start = rg_line.orEmpty().ifBlank { "omisso por conter dados privados ou vazio" }
                    throw ProviderFailure(failure.reason, responseCode.element, failure.stage, failure.endpointVariant, failure.transportPhase, failure.retryAfterSeconds, "Content-Type=$rg_type | Content-Length=$rg_size | início=$rg_start")
                }
    }
}
