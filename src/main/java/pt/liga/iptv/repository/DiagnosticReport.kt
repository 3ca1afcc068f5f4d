/*
 * Builds plain-text diagnostic reports from stored sync attempts without printing source names,
 * addresses or credentials. sourceOverview writes one block per source, giving its current state
 * and the latest useful result for each catalogue module. format writes a header with the version,
 * device, heap, protocol and process information, then any caller-supplied overview text, then
 * details for at most the first three attempts in the list. Both methods parse each attempt's JSON
 * details with Gson into AttemptDetails and treat a parse failure as "no details". Free-form error
 * texts are passed through safeDiagnosticText before being printed.
 */
package pt.liga.iptv.repository

import android.os.Build
import com.google.gson.Gson
import java.time.Instant
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.safeDiagnosticText
import pt.liga.iptv.persistence.SyncAttemptEntity

/**
 * Holds no state, so both report methods depend only on their arguments and on device and process
 * values read at call time.
 */
object DiagnosticReport {

    /**
     * Sources are numbered by their position in sourceIds, starting at 1, so the list's name is
     * never printed. A source's state line prefers, in order, an in-progress status, then
     * membership in queued, then the status of its newest attempt. Attempts whose sourceId is not
     * in sourceIds are ignored.
     */
    fun sourceOverview(
        sourceIds: List<String>,
        selected: String,
        attempts: List<SyncAttemptEntity>,
        statuses: Map<String, SyncStatus>,
        queued: Set<String> = emptySet(),
        liveErrors: Map<String, String> = emptyMap(),
    ): String = buildString {
        appendLine("Estado de todas as listas (sem nomes, endereços ou credenciais):")
        sourceIds.forEachIndexed { index, id ->
            // Tentativas mais recentes primeiro; o ID desempata tentativas
            // com o mesmo instante de início.
            val sourceAttempts = attempts.asSequence()
                .filter { it.sourceId == id }
                .sortedWith(compareByDescending<SyncAttemptEntity> { it.startedAt }.thenByDescending { it.id })
                .toList()
            // Null when the source has no attempts at all, which the state line prints as "sem
            // registo".
            val latest = sourceAttempts.firstOrNull()
            // Keeps the newest-first order. An attempt whose JSON throws or parses to null is
            // dropped, so a module's result can come from an older attempt.
            val details = sourceAttempts
                .mapNotNull { entity ->
                    try {
                        Gson().fromJson(entity.details, AttemptDetails::class.java)
                    } catch (e: Exception) {
                        null
                    }
                }
            // A source that has a runtime status and is also queued is shown as EM CURSO, because
            // this branch is checked first.
            val runtimeStatus = statuses[id]
            // The " | " separator below is always written, so the state text always follows it on
            // the same line.
            append("Lista ${index + 1}")
            if (id == selected) append(" (seleccionada)")
            append(" | ")
            when {
                runtimeStatus != null ->
                    append("EM CURSO: ${safeDiagnosticText(runtimeStatus.module)}")
                id in queued ->
                    append("EM FILA")
                else ->
                    append("última tentativa: ${latest?.status ?: "sem registo"}")
            }
            appendLine()
            // Only these four module keys are reported, always in this order. Any other key in the
            // details' modules map is skipped here, although format does print it.
            listOf("LIVE", "MOVIES", "SERIES", "EPG").forEach { module ->
                // Usa o resultado mais recente de cada módulo que não esteja
                // PENDING nem NOT_REQUESTED.
                val result = details
                    .asSequence()
                    .mapNotNull { detail -> detail.modules[module] }
                    .firstOrNull { it.result !in setOf("PENDING", "NOT_REQUESTED") }
                append("  $module: ")
                if (result == null) {
                    append("sem resultado de sincronização registado")
                } else {
                    append(result.result)
                    append(" | confirmados/cache=${result.confirmed}")
                    // The SERIES metadata state is added only when titlesComplete is true.
                    // ON_DEMAND gets its own wording, and a blank state adds nothing.
                    if (module == "SERIES" && result.titlesComplete) {
                        append(" | títulos sincronizados")
                        when {
                            result.metadataState == "ON_DEMAND" ->
                                append(" | temporadas e episódios a pedido")
                            result.metadataState.isNotBlank() ->
                                append(" | metadados=${result.metadataState}")
                        }
                    }
                    // The text is sanitised first and then cut to 180 characters, so the limit
                    // counts the sanitised text.
                    if (result.error.isNotBlank())
                        append(" | erro=${safeDiagnosticText(result.error).take(180)}")
                    if (module == "SERIES" && result.metadataError.isNotBlank())
                        append(" | erro metadados=${safeDiagnosticText(result.metadataError).take(180)}")
                }
                appendLine()
            }
            // A blank local error is treated the same as a missing one and prints no line.
            liveErrors[id]?.takeIf { it.isNotBlank() }?.let { error ->
                appendLine("  Último erro local: ${safeDiagnosticText(error).take(180)}")
            }
        }
    }

    /**
     * Zero or negative means the time was not recorded. Otherwise the value is taken as epoch
     * milliseconds and Instant.toString gives ISO-8601 in UTC, for example 1000 becomes
     * 1970-01-01T00:00:01Z.
     */
    private fun date(value: Long) =
        if (value > 0) Instant.ofEpochMilli(value).toString() else "não registada"

    /**
     * protocol is compared with the Protocol enum's names. Only the first three attempts are
     * expanded, in the order the caller passes them. protocol also controls the M3U- and
     * Stalker-only lines for every attempt, whatever protocol each attempt itself used.
     */
    fun format(
        protocol: String?,
        attempts: List<SyncAttemptEntity>,
        clearedAt: Long = 0L,
        overview: String = "",
    ): String {
        val builder = StringBuilder()
        // Only the first 12 characters of the fixed build string are printed.
        builder.appendLine("LIGA 1.0-rc.3 | versionCode 3257 | build ${"b3d2cfbb2bf8b12b83e8bc4ece7594a6c26ce573".take(12)}")
        builder.appendLine("Diagnóstico sem URLs, nomes de fontes ou credenciais")
        builder.appendLine(
            "Android ${Build.VERSION.RELEASE} | API ${Build.VERSION.SDK_INT} | " +
                "modelo ${Build.MODEL} | heap Java máximo ${Runtime.getRuntime().maxMemory() / 1024 / 1024} MiB",
        )
        // The match is exact and case-sensitive. Null or an unknown name prints "não
        // seleccionado".
        builder.appendLine("Protocolo: ${Protocol.entries.firstOrNull { it.name == protocol }?.name ?: "não seleccionado"}")
        // clearedAt is passed through unchanged.
        builder.appendLine(ProcessDiagnostics.report(clearedAt))
        // A blank overview adds no line at all, not even an empty one.
        if (overview.isNotBlank()) builder.appendLine(overview)
        // When the list is empty this is the only attempt output, because the loop below then runs
        // zero times.
        if (attempts.isEmpty()) {
            builder.appendLine("Sem diagnósticos registados.")
        }
        attempts.take(3).forEach { attempt ->
            builder.appendLine()
            // The id is cut to an 8-character prefix. Times go through date(), so a zero
            // finishedAt reads as not recorded.
            builder.appendLine("Tentativa ${attempt.id.take(8)} | início ${date(attempt.startedAt)} | fim ${date(attempt.finishedAt)}")
            builder.appendLine("Versão da tentativa: ${attempt.versionCode} | build ${attempt.buildId.take(12)} | estado ${attempt.status} | fase ${attempt.phase}")
            val details = try {
                Gson().fromJson(attempt.details, AttemptDetails::class.java)
            } catch (e: Exception) {
                null
            }
            // When the details cannot be parsed, every metric line for this attempt is skipped,
            // including the INTERRUPTED note at the end of the loop body. Only the two header
            // lines and this message remain.
            if (details == null) {
                builder.appendLine("Métricas indisponíveis nesta tentativa.")
                return@forEach
            }
            builder.appendLine("Selecção de protocolo: ${details.protocolSelection}")
            // Each signal value is reduced to yes or no: any value above zero is "sim".
            details.xtreamSignals?.let { signals ->
                builder.appendLine(
                    "Detecção Xtream: " + signals.entries.joinToString {
                        "${it.key}=${if (it.value > 0) "sim" else "não"}"
                    },
                )
                if (details.protocolSelection == "XTREAM_AWAITING_USER_CONFIRMATION") {
                    builder.appendLine(
                        "Esta fonte parece Xtream; a conversão exige confirmação explícita e pode dar live/EPG melhores. A fonte M3U permanece activa.",
                    )
                }
                // Three known dialog outcomes get an explanation, and any other non-blank value is
                // printed as it is. This is only checked when xtreamSignals is present.
                if (details.xtreamDialog.isNotBlank()) {
                    builder.appendLine(
                        "Diálogo de conversão: ${when (details.xtreamDialog) {
                            "aceite" -> "mostrado e aceite — conversão Xtream"
                            "recusado" -> "mostrado e recusado — fonte mantida como M3U"
                            "nao-mostrado" -> "diálogo não mostrado (sem UI no momento); " +
                                "continuação honesta como M3U, sem impasse"
                            else -> details.xtreamDialog
                        }}",
                    )
                }
            }
            // appendLine returns the builder, which is never null, so the elvis branch runs only
            // when stalker is null. Stalker attempts therefore label the time as a request/cadence
            // window, and all other attempts get the catalogue line with processing time.
            details.stalker?.let {
                builder.appendLine("Rede Stalker: ${details.bytes} bytes recebidos | janela de pedidos/cadência ${details.transferMs} ms")
            } ?: builder.appendLine(
                "Catálogo: ${details.bytes} bytes recebidos | transferência ${details.transferMs} ms | processamento local ${details.processingMs} ms",
            )
            if (details.m3uSkipped > 0)
                builder.appendLine("Aviso global M3U: ${details.m3uSkipped} entradas inválidas ignoradas; contagem única, sem atribuição a módulos.")
            if (details.m3uReused)
                builder.appendLine(
                    "Playlist idêntica e cache verificada: geração anterior reutilizada, " +
                        "sem novo parsing/cifragem/inserções.",
                )
            // This checks the protocol argument, not the attempt, so this line appears for each of
            // the three attempts whenever the current protocol is M3U.
            if (protocol == "M3U") {
                builder.appendLine("M3U séries: consultas Room para confirmar identidades fora da cache limitada=${details.m3uSeriesRoomLookups}")
            }
            if (protocol == "STALKER" && details.stalkerPageTransactions > 0)
                builder.appendLine("Stalker SQLite: ${details.stalkerPageTransactions} transacções de páginas observadas (tempos incluem espera pela escrita)")
            details.classificationSignals?.let { signals ->
                builder.appendLine("Classificação M3U: " + signals.entries.joinToString { "${it.key}=${it.value}" })
                // A missing "ambiguous" key counts as 0 and adds no note.
                if ((signals["ambiguous"] ?: 0) > 0)
                    builder.appendLine("Entradas sem evidência suficiente conservam TV por compatibilidade; a classificação dessas entradas não está confirmada.")
            }
            details.localStages?.let { stages ->
                builder.appendLine("Processamento por etapa (ms): " + stages.entries.joinToString { "${it.key}=${it.value}" })
            }
            // Byte counts are divided by 1024 with integer division, so anything under 1024 bytes
            // shows as 0 KiB.
            builder.appendLine(
                "Heap Java amostrado máximo: ${details.peakJavaBytes / 1024} KiB | " +
                    "heap nativo amostrado: ${details.nativeBytes / 1024} KiB",
            )
            builder.appendLine(
                "DNS ${details.dnsMs} ms | TCP ${details.tcpMs} ms | TLS ${details.tlsMs} ms | " +
                    "headers ${details.headersMs} ms | primeiro byte ${details.firstByteMs} ms (-1: não recebido)",
            )
            builder.appendLine(
                "Última actividade de rede: ${date(details.lastNetworkAt)} | " +
                    "fase rede ${details.networkPhase} | timeout ${details.timeoutKind.ifBlank { "não registado" }}",
            )
            // An httpCode of zero or less is shown as "não recebido".
            builder.appendLine(
                "Pedidos HTTP: ${details.requests} | redireccionamentos: ${details.redirects} | " +
                    "ligações TCP: ${details.connections} | tentativas de catálogo: ${details.attempts} | " +
                    "repetição HTTP: ${details.retries} | HTTP: ${details.httpCode.takeIf { it > 0 } ?: "não recebido"}",
            )
            details.stalker?.let { stalker ->
                builder.appendLine(
                    "Stalker: retries DNS=${stalker.dnsRetries} | espera DNS=${stalker.dnsWaitMs} ms | " +
                        "renovações=${stalker.renewals} | espera por limite=${stalker.rateWaitMs} ms | a aguardar=${stalker.waiting}",
                )
                // Empty when globalEvidence is blank, so none of the global counters are printed
                // in that case.
                val globalDiagnostics = buildString {
                    if (stalker.globalEvidence.isNotBlank()) {
                        append("Stalker global: candidato em cache=${stalker.globalCached} | ")
                        append("adquirido=${date(stalker.globalCandidateAt)} | ")
                        append("itens=${stalker.globalItems} | total declarado=${stalker.globalTotal} | ")
                        append("provas globais=${stalker.globalChecks} | ")
                        append("provas por categoria=${stalker.categoryChecks} | ")
                        append("categorias reutilizadas=${stalker.reusedCategories} | ")
                        append("evidência=${stalker.globalEvidence}")
                    }
                }
                if (globalDiagnostics.isNotBlank()) builder.appendLine(globalDiagnostics)
                stalker.firstPageIssue?.let { issue ->
                    builder.appendLine(
                        "Integridade de página: motivo=${issue.issue} | módulo=${issue.module} | " +
                            "página=${issue.page} | confirmados antes=${issue.before} | recebidos=${issue.rows} | " +
                            "total anterior=${issue.expected} | total actual=${issue.declared}",
                    )
                }
                builder.appendLine(
                    "Identidades LIVE: consultas=${stalker.identityQueries} | " +
                        "resoluções em índice/cache limitada=${stalker.identityHits}; " +
                        "entidades inclui consultas SQL de identidade.",
                )
                // A peak above 1 means requests overlapped, so summed per-request times can exceed
                // wall-clock time. The note below is added only then.
                val parallelPeak = stalker.parallelPeak
                if (parallelPeak > 1)
                    builder.appendLine(
                        "Tempos concorrentes são somas por pedido; Room inclui espera por transacção, não apenas execução SQLite.",
                    )
                builder.appendLine(
                    "Stalker concorrência: pico=$parallelPeak | " +
                        "limite adaptativo=${stalker.parallelLimit} | " +
                        "reduções=${stalker.parallelReductions}",
                )
                // Nanoseconds are divided by 1_000_000 with integer division, so 1_999_999 ns
                // prints as 1 ms.
                builder.appendLine(
                    "Stalker local: cadência=${stalker.cadenceMs} ms | " +
                        "parsing aproximado=${stalker.parsingNs / 1_000_000} ms | " +
                        "callbacks=${stalker.callbackNs / 1_000_000} ms | " +
                        "leitura corpo=${stalker.bodyReadNs / 1_000_000} ms | " +
                        "variantes=${stalker.variants}",
                )
                builder.appendLine(
                    "Stalker etapas: pedidos=${stalker.requestsByStage} | " +
                        "janelas corpo+callbacks ms=${stalker.bodyWindowMsByStage}",
                )
                stalker.firstIncompatibility?.let { incompatibility ->
                    val structure = incompatibility.structure
                    builder.appendLine(
                        "Estrutura incompatível: etapa=${incompatibility.phase} | raiz=${structure.root} | " +
                            "campos/tipos=${structure.fields} | arrays/quantidades=${structure.arrays} | " +
                            "tipos/quantidades=${structure.elements} | requisitos ausentes=${incompatibility.missing}",
                    )
                }
                // Writes one line per named operation, in the map's iteration order.
                stalker.operations.forEach { (name, operation) ->
                    builder.appendLine(
                        "Stalker $name | HTTP=${operation.requests} | duração=${operation.responseMs} ms | " +
                            "itens=${operation.rows} | páginas/pedidos=${operation.pages} | " +
                            "última página=${operation.lastPage} | repetições=${operation.repeats} | " +
                            "esperas=${operation.waits}/${operation.waitMs} ms | último HTTP=${operation.lastHttp} | " +
                            "códigos=${operation.codes}",
                    )
                }
            }
            // isNotEmpty, unlike isNotBlank, means an error made only of whitespace still produces
            // a line.
            if (details.error.isNotEmpty()) builder.appendLine("Falha em ${details.failedPhase}: ${safeDiagnosticText(details.error)}")
            details.modules.forEach { (name, module) ->
                builder.appendLine(
                    "$name | resultado ${module.result} | recebidos ${module.received} | " +
                        "confirmados/cache ${module.confirmed} | " +
                        "categorias/cache ${module.categoriesConfirmed} | " +
                        "cache anterior preservada ${if (module.cachePreserved) "sim" else "não"}",
                )
                // Negative discovered, pending or expected counts are printed as unknown, for
                // example pending=-1 gives "pendentes desconhecidas". completed is always printed
                // as it is.
                if (module.integral) {
                    builder.appendLine(
                        "Sincronização integral $name | método ${module.method} | " +
                            "categorias descobertas ${module.discovered.takeIf { it >= 0 } ?: "desconhecidas"} | " +
                            "completas ${module.completed} | " +
                            "pendentes ${module.pending.takeIf { it >= 0 } ?: "desconhecidas"} | " +
                            "total esperado ${module.expected.takeIf { it >= 0 } ?: "desconhecido"}",
                    )
                }
                // For an integral SERIES sync, exactly one of this line and the next block is
                // written, depending on titlesComplete.
                if (name == "SERIES" && module.integral && !module.titlesComplete)
                    builder.appendLine(
                        "Séries | temporadas e episódios não avaliados nesta tentativa",
                    )
                if (name == "SERIES" && module.integral && module.titlesComplete) {
                    // This block needs titlesComplete, so the titles part always reads
                    // "sincronizados". Only the trees flag can show "incompletos".
                    builder.appendLine(
                        "Séries | títulos ${if (module.titlesComplete) "sincronizados" else "incompletos"} | " +
                            "temporadas e episódios ${if (module.treesComplete) "sincronizados" else "incompletos"} | " +
                            "árvores ${module.treesCompleted}/${module.treesExpected} | " +
                            "temporadas recebidas ${module.seasonsReceived} | confirmadas/cache ${module.seasonsConfirmed} | " +
                            "episódios recebidos ${module.episodesReceived} | confirmados/cache ${module.episodesConfirmed}",
                    )
                }
                // Unlike the two blocks above, this does not require an integral sync. A blank
                // metadataError adds no trailing segment.
                if (name == "SERIES" && module.titlesComplete) {
                    builder.appendLine(
                        "Estado títulos: TITLES_COMPLETE | estado metadados: ${module.metadataState}" +
                            if (module.metadataError.isBlank()) "" else " | ${safeDiagnosticText(module.metadataError)}",
                    )
                }
                if (module.skipReason.isNotEmpty()) builder.appendLine("Não executado: ${safeDiagnosticText(module.skipReason)}")
                if (module.error.isNotEmpty()) builder.appendLine("Erro: ${safeDiagnosticText(module.error)}")
                // The ABSENT note applies only to SERIES and EPG. Other modules with ABSENT get
                // just their result line.
                if (name in setOf("SERIES", "EPG") && module.result == "ABSENT")
                    builder.appendLine(
                        "Sem dados confirmados neste módulo nesta tentativa; verificar disponibilidade na fonte.",
                    )
            }
            if (details.epgOrigin.isNotBlank()) {
                builder.appendLine("EPG: nível de origem=${details.epgOrigin}")
            }
            // Paired is the sum of the id and name matches. The line is written when that sum or
            // the unpaired count is positive.
            val paired = details.epgPairedById + details.epgPairedByName
            if (paired > 0 || details.epgUnpaired > 0)
                builder.appendLine(
                    "EPG: emparelhados=$paired (por id ${details.epgPairedById}, por nome ${details.epgPairedByName}) | " +
                        "sem correspondência=${details.epgUnpaired}",
                )
            if (details.epgBorrowedFrom > 0)
                builder.appendLine("EPG: empréstimo activo de ${details.epgBorrowedFrom} fonte(s)")
            // gzip is reported as "sim" only when epgGzip is above zero.
            if (details.epgBytes > 0 || details.epgParseMs > 0)
                builder.appendLine(
                    "EPG XMLTV: ${details.epgBytes} bytes analisados em fluxo | " +
                        "análise ${details.epgParseMs} ms | gzip=${if (details.epgGzip > 0) "sim" else "não"}",
                )
            // The database line is written if either the pruned-generation count or the size is
            // positive.
            if (details.dbGenerationsPruned > 0 || details.dbSizeBytes > 0)
                builder.appendLine(
                    "Base de dados: ${details.dbSizeBytes} bytes (com WAL) | " +
                        "gerações órfãs removidas nesta sincronização: ${details.dbGenerationsPruned}",
                )
            if (details.inUsePhase.isNotBlank()) {
                builder.appendLine("Fonte em uso noutro dispositivo | fase=${details.inUsePhase}")
            }
            // Written only for attempts whose details parsed, because attempts without details
            // leave the loop body earlier.
            if (attempt.status == "INTERRUPTED") builder.appendLine("Processo terminou sem concluir; staging foi recuperado. Contagens são o último checkpoint, não confirmação de activação.")
        }
        return builder.toString()
    }
}
