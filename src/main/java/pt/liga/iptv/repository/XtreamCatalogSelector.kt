/*
 * Decides whether a source set up as a playlist should be switched to the Xtream protocol, and
 * performs that switch. Suggestion rows are feed rows keyed by the source and a marker module
 * name. A dismissal row stops both the suggestion path and the selection path from writing them
 * again. trySelect stages every module's catalogue under fresh generation ids and checks the
 * stored counts. Only then does one database transaction rewrite the source config and point the
 * feeds at those generations.
 */
package pt.liga.iptv.repository

import androidx.room.withTransaction

import com.google.gson.Gson

import java.util.UUID

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

import pt.liga.iptv.domain.Module
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.persistence.FeedEntity
import pt.liga.iptv.persistence.LigaDatabase
import pt.liga.iptv.persistence.SecretCodec
import pt.liga.iptv.providers.XtreamDiscovery
import pt.liga.iptv.providers.XtreamProvider
import pt.liga.iptv.providers.XtreamSignals

internal class XtreamCatalogSelector(
    private val db: LigaDatabase,
    private val secrets: SecretCodec,
    private val configs: SourceConfigStore,
    private val generationStore: GenerationStore,
    private val sinkFactory: (String, String, String) -> FlushingCatalogSink,
    private val publishTitles: suspend (String, String) -> Unit,
    private val userConfirmed: suspend (String, SourceConfig) -> Boolean = { _, _ -> false },
) {
    private val dao = db.dao()
    private val gson = Gson()
    // Used as feed module names; the dismissed row outlives the suggestion row and suppresses new
    // suggestions.
    internal val marker = "XTREAM:SUGGESTION"
    internal val dismissedMarker = "XTREAM:SUGGESTION:DISMISSED"

    // Stored in the feed's error field as semicolon-separated key=value pairs, one per signal.
    private fun signalText(signals: XtreamSignals) = "exportEndpoint=${signals.exportEndpoint};credentials=${signals.credentials};streamShapedEntries=${signals.streamShapedEntries};apiProbed=${signals.apiProbed};apiConfirmed=${signals.apiConfirmed}"

    suspend fun suggestion(source: String, original: SourceConfig): XtreamSignals {
        val signals = XtreamDiscovery.signals(original)
        // A suggestion is kept only for non-Xtream sources that were never dismissed; otherwise
        // the marker row is cleared and empty signals are returned.
        if (original.protocol != Protocol.XTREAM && dao.feed(source, dismissedMarker) == null) {
            // Credentials alone do not trigger a suggestion; an export endpoint or stream-shaped
            // entries are required.
            if (signals.exportEndpoint || signals.streamShapedEntries) dao.saveFeed(FeedEntity(source, marker, error = signalText(signals)))
            else dao.deleteFeed(source, marker)
            return signals
        }
        dao.deleteFeed(source, marker)
        return XtreamSignals()
    }

    fun suggestionFlow(source: String) = dao.feedFlow(source, marker)

    // Replaces the suggestion with the dismissed row, which suggestion and trySelect both check
    // before saving a marker.
    suspend fun dismissSuggestion(source: String) {
        dao.deleteFeed(source, marker)
        dao.saveFeed(FeedEntity(source, dismissedMarker))
    }

    suspend fun trySelect(source: String, original: SourceConfig, provider: XtreamProvider?, journal: SyncJournal): Boolean {
        val candidate = XtreamDiscovery.candidate(original)
        if (candidate == null || provider == null) {
            journal.details.protocolSelection = "M3U_NOT_PANEL_EXPORT"
            return false
        }
        // A source that already has a published catalogue or activity keeps its playlist identity
        // and is never switched.
        if (generationStore.hasPublishedCatalog(source) || dao.sourceHasActivity(source)) {
            journal.details.protocolSelection = "M3U_EXISTING_IDENTITY_PRESERVED"
            return false
        }
        // Episode feeds with a generation also count as existing identity.
        if (dao.sourceFeeds(source).any { it.module.startsWith("EPISODES:") && it.generation.isNotBlank() }) {
            journal.details.protocolSelection = "M3U_EXISTING_IDENTITY_PRESERVED"
            return false
        }
        val api = provider.probeApi(candidate)
        // Signals are recomputed here so the journal and the marker record the probe result.
        val signals = XtreamDiscovery.signals(original).copy(apiProbed = true, apiConfirmed = api)
        journal.details.xtreamSignals = linkedMapOf(
            "exportEndpoint" to if (signals.exportEndpoint) 1 else 0,
            "credentials" to if (signals.credentials) 1 else 0,
            "streamShapedEntries" to if (signals.streamShapedEntries) 1 else 0,
            "apiProbed" to if (signals.apiProbed) 1 else 0,
            "apiConfirmed" to if (signals.apiConfirmed) 1 else 0,
        )
        journal.details.protocolSelection = "XTREAM_CANDIDATE_DETECTED"
        if (!api) {
            journal.details.protocolSelection = "M3U_API_NOT_CONFIRMED"
            return false
        }
        // With the default callback this always returns false, so selection stops here and at most
        // leaves a suggestion.
        if (!userConfirmed(source, original)) {
            journal.details.protocolSelection = "XTREAM_AWAITING_USER_CONFIRMATION"
            if (dao.feed(source, dismissedMarker) == null) {
                dao.saveFeed(FeedEntity(source, marker, error = signalText(signals)))
            }
            return false
        }
        // Each module gets its own fresh generation id, which stays unpublished until the
        // transaction below.
        val generations = Module.entries.associateWith { UUID.randomUUID().toString() }
        var published = false
        try {
            journal.phase("deteccao-xtream")
            val auth = provider.authenticate(candidate)
            val counts = linkedMapOf<Module, Int>()
            Module.entries.forEach { module ->
                journal.phase("prova-xtream-${module.name}")
                val sink = sinkFactory(source, generations.getValue(module), module.name)
                val report = provider.catalog(auth, module, sink)
                sink.flush()
                // Integrity check: if the report says 120 items but 118 rows exist under the
                // generation, a STORAGE failure leads to the playlist fallback.
                if (dao.count(generations.getValue(module)) != report.items) throw ProviderFailure(ProviderFailure.Reason.STORAGE, stage = "xtream-integrity")
                counts[module] = report.items
            }
            // At least one module must yield items, or the switch is abandoned as EMPTY.
            if (counts.values.sum() == 0) throw ProviderFailure(ProviderFailure.Reason.EMPTY, stage = "xtream-discovery")
            db.withTransaction {
                val row = dao.source(source)!!
                val stored = configs.load(source)
                // If the config changed while the catalogues were downloading, nothing is
                // published and the staged data is dropped.
                if (stored != original) throw ProviderFailure(ProviderFailure.Reason.INVALID_CONFIG, stage = "source-changed")
                val updated = row.copy(protocol = "XTREAM", encryptedConfig = secrets.seal(gson.toJson(auth)))
                dao.saveSource(updated)
                // LIVE keeps the plain "LIVE" module key; other modules use "INPUT:" plus the
                // module name.
                Module.entries.forEach { module ->
                    dao.saveFeed(FeedEntity(source, if (module == Module.LIVE) "LIVE" else "INPUT:${module.name}", generations.getValue(module), System.currentTimeMillis(), counts.getValue(module)))
                }
                publishTitles(source, row.configurationRevision)
            }
            // Set only after the transaction commits, so the finally block keeps the generations
            // the feeds now reference.
            published = true
            dao.deleteFeed(source, marker)
            journal.details.protocolSelection = "XTREAM_CATALOGUES_CONFIRMED_AND_SELECTED"
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (failure: ProviderFailure) {
            // Rate limits and HTTP 503 propagate to the caller; any other provider failure returns
            // false and keeps the playlist protocol.
            if (failure.reason == ProviderFailure.Reason.RATE_LIMIT || failure.httpCode == 503) {
                journal.details.protocolSelection = "XTREAM_SELECTION_BLOCKED_${failure.reason.name}"
                throw failure
            }
            journal.details.protocolSelection = "M3U_FALLBACK_${failure.reason.name}"
            return false
        } finally {
            // Staged generations are dropped unless they were published.
            if (!published) withContext(NonCancellable) { generations.values.forEach { generationStore.removeGeneration(it) } }
        }
    }
}
