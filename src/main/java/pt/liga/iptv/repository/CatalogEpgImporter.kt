/*
 * Imports a source's programme guide into a new generation of programme rows. A provider streams
 * programmes into a sink, which inserts them in batches of 100 and reports progress through the
 * constructor callbacks. For Stalker sources that have a live channel index, each programme's
 * channel id is first remapped to a current live channel, by id or else by normalized name. On
 * success, one transaction carries rows over from the previous generation, saves the EPG feed
 * pointing at the new generation, and drops the old generation when no other source uses it. On
 * any failure the new rows are deleted and the error is rethrown, stored on the feed, or recorded.
 */
package pt.liga.iptv.repository

import androidx.room.withTransaction
import java.text.Normalizer
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import pt.liga.iptv.domain.Programme
import pt.liga.iptv.domain.ProgrammeSink
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.Provider
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.persistence.FeedEntity
import pt.liga.iptv.persistence.LigaDatabase
import pt.liga.iptv.persistence.ProgrammeEntity
import pt.liga.iptv.providers.EpgTransferEvidence
import pt.liga.iptv.providers.M3uProvider
import pt.liga.iptv.providers.StalkerProvider
import pt.liga.iptv.providers.XtreamProvider

/**
 * The callbacks receive the source id. started gets the new generation, observed gets the running
 * item count after every programme, flushed gets it after each batch insert, and missing fires
 * when an M3U source has no guide attribute and no fallback.
 */
class CatalogEpgImporter(
    private val db: LigaDatabase,
    private val generationStore: GenerationStore,
    private val started: suspend (String, String) -> Unit,
    private val observed: suspend (String, Int) -> Unit,
    private val flushed: suspend (String, Int) -> Unit,
    private val missing: suspend (String) -> Unit,
    private val onOrigin: suspend (String, String) -> Unit = { _, _ -> },
    private val onMatch: suspend (String, Int, Int, Int) -> Unit = { _, _, _, _ -> },
    private val onTransferEvidence: suspend (String, Long, Long, Int) -> Unit =
        { _, _, _, _ -> },
) {

    private val dao = db.dao()

    suspend fun import(source: String, config: SourceConfig, provider: Provider) {
        // A random generation id keeps these rows apart from the current guide until saveFeed
        // points the EPG feed at it.
        val gen = UUID.randomUUID().toString()
        var importedItems = 0
        val batch = ArrayList<ProgrammeEntity>(100)
        // O EPG é reencaminhado para os ids dos canais ao vivo atuais da fonte.
        val liveGen = dao.feed(source, "LIVE")?.generation
        // The index is empty when the source has no LIVE feed or that feed's generation is blank.
        val liveIndex = liveIndex(source, liveGen)
        var idHits = 0
        var nameHits = 0
        var noMatch = 0
        // Remapping is enabled only for Stalker and only when at least one index map has entries.
        val liveIndexed = config.protocol == Protocol.STALKER &&
            (liveIndex.byId.isNotEmpty() || liveIndex.byName.isNotEmpty())
        val sink = object : ProgrammeSink {
            override suspend fun programme(programme: Programme) {
                // Checking for cancellation per programme makes a cancelled import stop promptly
                // and reach the catch that deletes the partial generation.
                coroutineContext.ensureActive()
                // Só no Stalker com índice ao vivo se remapeia o id; os outros
                // protocolos mantêm o id emitido pelo provider.
                val targetId = if (liveIndexed) {
                    val byId = liveIndex.byId[programme.channelId]
                    // The name lookup runs only when the id key is completely absent. If "101" is
                    // a key mapped to null because two providerIds share it, containsKey is true,
                    // so the name is not tried and the programme counts as noMatch and keeps
                    // "101".
                    val byName = if (byId == null &&
                        liveIndex.byId.containsKey(programme.channelId).not() &&
                        programme.channelId.isNotBlank()
                    ) liveIndex.byName[normalize(programme.channelId)] else null
                    when {
                        byId != null -> {
                            idHits++
                            byId.epgId.ifBlank { byId.providerId }.ifBlank { programme.channelId }
                        }
                        byName != null -> {
                            nameHits++
                            byName.epgId.ifBlank { byName.providerId }.ifBlank { programme.channelId }
                        }
                        else -> {
                            noMatch++
                            programme.channelId
                        }
                    }
                } else {
                    programme.channelId
                }
                batch += ProgrammeEntity(
                    generation = gen,
                    channelId = targetId,
                    startsAt = programme.startsAt,
                    endsAt = programme.endsAt,
                    title = programme.title,
                    description = programme.description,
                )
                importedItems += 1
                observed(source, importedItems)
                // A full batch is written and cleared here; the final partial batch is written
                // after the provider returns.
                if (batch.size == 100) {
                    dao.insertProgrammes(batch)
                    batch.clear()
                    flushed(source, importedItems)
                }
            }
        }

        try {
            started(source, gen)
            // Stalker also gets the live provider ids and a probe. The probe returns the first
            // candidate that would resolve by the same id-then-name rule as the sink, or null when
            // remapping is off.
            val report = if (provider is StalkerProvider) {
                provider.epg(
                    config = config,
                    sink = sink,
                    liveChannelIds = { importLiveChannelIds(source) },
                    probeTarget = { candidates ->
                        if (!liveIndexed) null
                        else candidates.firstOrNull { channelId ->
                            liveIndex.byId[channelId] != null ||
                                (!liveIndex.byId.containsKey(channelId) &&
                                    liveIndex.byName[normalize(channelId)] != null)
                        }
                    },
                )
            } else {
                provider.epg(config, sink)
            }

            // An empty guide is treated as a failure, so the catch below deletes the generation
            // and records EMPTY.
            if (report.items == 0) throw ProviderFailure(ProviderFailure.Reason.EMPTY)
            if (provider is XtreamProvider) {
                val (bytes, ms, gzipResponses) = EpgTransferEvidence.snapshot()
                onTransferEvidence(source, bytes, ms, gzipResponses)
            }
            if (batch.isNotEmpty()) dao.insertProgrammes(batch)
            if (liveIndexed) onMatch(source, idHits, nameHits, noMatch)
            // M3U uses the origin the provider reports, otherwise "default" or "manual". Other
            // providers report "provider" or "manual", depending on whether a manual guide URL is
            // set.
            val guideSource = when (provider) {
                is M3uProvider -> provider.lastEpgOrigin(config.endpoint)
                    ?: if (config.epgUrl.isBlank()) "default" else "manual"
                else -> if (config.epgUrl.isBlank()) "provider" else "manual"
            }
            onOrigin(source, guideSource)
            db.withTransaction {
                val previous = dao.feed(source, "EPG")
                val now = System.currentTimeMillis()
                // A blank previous generation, or one equal to the new id, is not carried or
                // deleted.
                val carryFrom = previous?.generation?.takeIf { it.isNotBlank() && it != gen }
                if (carryFrom != null) {
                    // The window runs from now minus 72 hours (72 × 3,600,000 = 259,200,000 ms) up
                    // to now.
                    dao.carryElapsedEpg(carryFrom, gen, now - 72L * 60L * 60L * 1000L, now)
                }
                // The count is taken after the carry-over, so it includes the carried rows.
                val totalItems = dao.programmeCount(gen)
                // escrever o feed EPG compromete o catálogo até aqui já persistido.
                dao.saveFeed(
                    FeedEntity(
                        source, "EPG", gen,
                        now,
                        totalItems,
                    )
                )
                // Another source may share the old generation, so it is deleted only when no other
                // feed references it.
                if (carryFrom != null &&
                    !dao.epgGenerationUsedByAnotherSource(carryFrom, source)
                ) {
                    dao.deleteProgrammes(carryFrom)
                }
            }
        } catch (cancellation: CancellationException) {
            // The coroutine is already cancelled, so cleanup runs under NonCancellable; without it
            // the delete would not run. The cancellation is then rethrown.
            withContext(NonCancellable) { dao.deleteProgrammes(gen) }
            throw cancellation
        } catch (error: Exception) {
            // geração nunca referenciada por feed: lixo órfão de uma falha tardia
            dao.deleteProgrammes(gen)
            // An unsupported guide on an M3U source with no manual URL ends here. Only the feed's
            // error text is updated, no failure is recorded, and the method returns.
            if (provider is M3uProvider &&
                config.epgUrl.isBlank() &&
                error is ProviderFailure &&
                error.reason == ProviderFailure.Reason.UNSUPPORTED
            ) {
                // Sem atributo de EPG no cabeçalho nem EPG por omissão, a ausência
                // é um aviso, não uma falha.
                val noUrlTvg = !provider.headerEpgPresent(config.endpoint) &&
                    config.epgFallback.isNullOrBlank()
                if (noUrlTvg) missing(source)
                val existing = dao.feed(source, "EPG") ?: FeedEntity(source, "EPG")
                dao.saveFeed(
                    existing.copy(
                        error = when {
                            // The error text is chosen in order: an invalid header attribute, a
                            // header attribute that is present, an invalid fallback URL, and
                            // otherwise a missing attribute.
                            error.stage == "epg-header-invalid" ->
                                "cabeçalho com atributo de EPG inválido — adiciona URL XMLTV válida"
                            provider.headerEpgPresent(config.endpoint) ->
                                "cabeçalho com atributo de EPG inválido — adiciona URL XMLTV válida"
                            config.epgFallback.isNullOrBlank().not() ->
                                "EPG por omissão inválido — corrige o URL nas Definições"
                            else ->
                                "cabeçalho sem atributo de EPG — adiciona URL XMLTV ou define o EPG por omissão"
                        },
                    )
                )
                return
            }
            // Any other error passes through safeError before it is recorded as an EPG failure.
            val safe = CatalogRepository.safeError(error)
            generationStore.recordFailure(source, "EPG", safe)
        }
    }

    /**
     * Índice do live atual para decidir o id que o EPG referencia.
     *
     * Só ficam aceites aliases que apontem *inequivocamente* para o mesmo
     * `providerId`; no primeiro conflito a chave ambígua é neutralizada em todo
     * o import.
     */
    private class LiveChannel(
        val epgId: String,
        val providerId: String,
        val normalizedName: String,
    )

    // A null value marks a key that more than one providerId claimed.
    private data class LiveIndex(
        val byId: Map<String, LiveChannel?>,
        val byName: Map<String, LiveChannel?>,
    )

    // A blank key is ignored and the first value for a key wins. A later value with the same
    // providerId leaves the entry alone. A different providerId sets the entry to null, and
    // because the key is still present, later values cannot bring it back.
    private fun uniqueAlias(
        index: MutableMap<String, LiveChannel?>,
        key: String,
        value: LiveChannel,
    ) {
        if (key.isBlank()) return
        if (!index.containsKey(key)) {
            index[key] = value
        } else if (index[key]?.providerId != value.providerId) {
            index[key] = null
        }
    }

    // Reads the live generation in pages of 500. Each channel registers its epgId and providerId
    // in byId and its normalized name in byName.
    private suspend fun liveIndex(source: String, generation: String?): LiveIndex {
        if (generation.isNullOrBlank()) return LiveIndex(emptyMap(), emptyMap())
        val byId = HashMap<String, LiveChannel?>(256)
        val byName = HashMap<String, LiveChannel?>(256)
        var cursor = ""
        while (true) {
            val page = dao.liveIdPage(generation, cursor, 500)
            if (page.isEmpty()) break
            page.forEach { channel ->
                val value = LiveChannel(
                    epgId = channel.epgId,
                    providerId = channel.providerId,
                    normalizedName = normalize(channel.name),
                )
                uniqueAlias(byId, channel.epgId, value)
                uniqueAlias(byId, channel.providerId, value)
                uniqueAlias(byName, value.normalizedName, value)
            }
            // The next page is requested starting after the last providerId of this page.
            cursor = page.last().providerId
        }
        return LiveIndex(byId, byName)
    }

    /** Normaliza um nome para comparação: sem diacríticos, em minúsculas e só
     *  com letras e dígitos. */
    private fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace("\\p{M}".toRegex(), "")
            .lowercase(Locale.ROOT)
            .replace("[^\\p{L}\\p{N}]".toRegex(), "")
            .trim()

    /**
     * Ids de provider dos canais ao vivo atuais da fonte, lidos por páginas.
     */
    private suspend fun importLiveChannelIds(source: String): List<String> {
        // The LIVE feed is read again when the provider calls this, rather than reusing the index
        // built at the start of the import.
        val generation = dao.feed(source, "LIVE")?.generation
        if (generation.isNullOrBlank()) return emptyList()
        val ids = ArrayList<String>(256)
        var cursor = ""
        while (true) {
            val page = dao.liveIdPage(generation, cursor, 500)
            if (page.isEmpty()) break
            // Blank providerIds are left out of the result, but the paging cursor still uses the
            // page's last providerId.
            ids += page.mapNotNull { it.providerId.takeIf(String::isNotBlank) }
            cursor = page.last().providerId
        }
        return ids
    }
}
