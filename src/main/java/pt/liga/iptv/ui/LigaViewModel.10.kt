package pt.liga.iptv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.ProgrammeEntity
import pt.liga.iptv.playback.PlaybackLoads
import pt.liga.iptv.providers.PlaybackIntent
import pt.liga.iptv.providers.PlaybackTrace
import pt.liga.iptv.repository.CatalogRepository

class LigaViewModel(
    val repository: CatalogRepository
) : ViewModel() {
    private var playbackJob: Job? = null
    private var restoringBackupV2 = false
    private var serverCheckJob: Job? = null

    private val selection = MutableStateFlow(BrowseSelection())
    val playback = MutableStateFlow<PlaybackState?>(null)
    private val playbackLoads = mutableMapOf<String, PlaybackLoads>()
    private val playbackTraces = ArrayDeque<Pair<String, PlaybackTrace>>()

    private val guide = MutableStateFlow<List<ProgrammeEntity>>(emptyList())
    internal val epgAvailable = MutableStateFlow(false)
    internal val nowPlaying = MutableStateFlow<Map<String, ProgrammeEntity>>(emptyMap())
    internal val upNext = MutableStateFlow<Map<String, ProgrammeEntity>>(emptyMap())
    internal val miniEpgRequested = LinkedHashSet<String>()
    val message = MutableStateFlow<String?>(null)

    /**
     * flatMapLatest cancels the lookup for the previous playback whenever playback changes.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val replaySupport: StateFlow<Boolean> = playback
        .flatMapLatest { state ->
            if (state == null) {
                flowOf(false)
            } else {
                flow {
                    // A failed lookup emits nothing, so the flow keeps its last value.
                    runCatching { repository.replaySupport(state.channel) }.onSuccess { emit(it) }
                }
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    fun scheduleTwoIsolatedRefreshesForTest(first: String, second: String) {
        scheduleSync(first, retryUnsupported = true, lists = true)
        scheduleSync(second, retryUnsupported = true, lists = true)
    }

    fun navigate(destination: Destination) {
        closeSeries(); closeDetail()
        selection.value = selection.value.copy(destination = destination, category = "", query = "")
    }

    fun selectCategory(id: String) {
        if (selection.value.category == id) return
        selection.value = selection.value.copy(category = id)
    }

    fun ensureCategory(generation: String, first: String) {
        // The selection is read before launching, so the load uses the selection at call time.
        val current = selection.value
        viewModelScope.launch {
            ensureCategoryLoad(current, repository, generation, first)
        }
    }

    fun clearDiagnostics() {
        val source = selection.value.source
        viewModelScope.launch {
            try {
                repository.clearDiagnostics(source)
                message.value = "Diagnóstico limpo."
            } catch (error: CancellationException) {
                throw error
            } catch (error: IllegalStateException) {
                message.value = "Aguarde ou cancele a sincronização antes de limpar."
            } catch (error: Exception) {
                message.value = CatalogRepository.safeError(error)
            }
        }
    }

    /**
     * Cached guide data is cleared first so stale entries aren't shown during the new sync.
     */
    fun refreshEpg() { nowPlaying.value = emptyMap(); upNext.value = emptyMap(); epgAvailable.value = false; miniEpgRequested.clear(); scheduleSync(selection.value.source, epg = true) }

    private fun scheduleSync(sourceId: String, epg: Boolean = false, retryUnsupported: Boolean = false, lists: Boolean = false) {
        // Does nothing while a backup restore is in progress or when no source is given.
        if (restoringBackupV2 || sourceId.isBlank()) return
        // Only a sync of the selected source cancels its pending server check.
        if (selection.value.source == sourceId) serverCheckJob?.cancel()
        backgroundSync.schedule(sourceId, epg, lists, retryUnsupported)
    }

    suspend fun replayAvailableFor(row: ContentEntity?): Boolean =
        try {
            // Any failure other than cancellation reads as no replay support.
            repository.replaySupport(row)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            false
        }

    fun playReplay(channel: ContentEntity, programme: ProgrammeEntity) {
        val now = System.currentTimeMillis()
        // Replay needs a live channel and a programme that has already ended with a positive
        // length. A programme ending exactly now counts as ended.
        if (channel.kind != "LIVE" || programme.endsAt > now || programme.endsAt <= programme.startsAt) {
            message.value = "A janela deste programa não está disponível para replay."
            return
        }
        // End the previous trace and cancel its job before starting a new one, so an older request
        // can't finish after this one.
        playback.value?.trace?.close()
        playbackJob?.cancel()
        resetPlayerArchiveRequests()
        guide.value = listOf(programme)
        val trace = PlaybackTrace().apply { mark(PlaybackTrace.Stage.CLICK) }
        playbackLoads[trace.id] = PlaybackLoads()
        playbackTraces.addLast(channel.sourceId to trace)
        // Keep only the most recent traces and their load records.
        while (playbackTraces.size > 12) {
            // Drops the oldest trace and its load record together, so at most 12 entries stay in
            // both collections.
            playbackLoads.remove(playbackTraces.removeFirst().second.id)
        }
        val intent = PlaybackIntent(false).also { it.select(trace.id) }
        // The state is published before the request resolves. The trace id then tells which
        // playback is current.
        playback.value = PlaybackState(channel, trace = trace, intent = intent, programme = programme)
        playbackJob = viewModelScope.launch {
            try {
                if (!repository.replaySupport(channel)) {
                    throw ProviderFailure(ProviderFailure.Reason.UNSUPPORTED, operation = "replay")
                }
                val request = repository.replay(channel, programme, trace)
                // Another playback may have started while the request was pending. In that case
                // the result is discarded and the newer state is left alone.
                if (playback.value?.trace?.id != trace.id) return@launch
                playback.value = PlaybackState(channel, request, trace = trace, intent = intent, programme = programme)
                message.value = "Replay · ${programme.title}"
                // Child of playbackJob, so it is cancelled when another playback starts.
                launch { playReplayLoad(channel, trace) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Stale failures are ignored too, so they can't mark a newer playback as failed.
                if (playback.value?.trace?.id != trace.id) return@launch
                trace.mark(PlaybackTrace.Stage.ERROR)
                playback.value = PlaybackState(channel, error = CatalogRepository.safeError(error), trace = trace, intent = intent, programme = programme)
            }
        }
    }

    fun search(query: String) { selection.value = selection.value.copy(query = query) }

    companion object
}
