package pt.liga.iptv.providers

import okhttp3.Response
import pt.liga.iptv.domain.ImportReport
import pt.liga.iptv.domain.ProgrammeSink
import pt.liga.iptv.domain.ProviderFailure

internal class EpgStep(
    private val sink: ProgrammeSink,
) {
    suspend operator fun invoke(response: Response): ImportReport = try {
                // Throws if the response has no body.
                XmlTvParser().parse(response.body!!.byteStream(), sink)
            } catch (failure: ProviderFailure) {
                // Only epg-header failures get header evidence; the start text comes from the
                // parser's failure, not a reread of the body.
                if (failure.stage?.startsWith("epg-header") != true) throw failure
                val rg_type = response.header("Content-Type").orEmpty().ifBlank { "desconhecido" }
                // A missing or non-numeric Content-Length shows as "desconhecido".
                val rg_size = response.header("Content-Length")?.toLongOrNull()?.toString().orEmpty().ifBlank { "desconhecido" }
                val rg_start = failure.evidence.orEmpty().ifBlank { "indisponível" }
                throw ProviderFailure(failure.reason, response.code, failure.stage, failure.endpointVariant, failure.transportPhase, failure.retryAfterSeconds, "Content-Type=$rg_type | Content-Length=$rg_size | início=$rg_start")
            }
}
