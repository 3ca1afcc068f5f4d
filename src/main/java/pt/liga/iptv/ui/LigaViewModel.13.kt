package pt.liga.iptv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.Preferences
import pt.liga.iptv.persistence.ProgrammeEntity
import pt.liga.iptv.playback.PlaybackLoads
import pt.liga.iptv.providers.PlaybackIntent
import pt.liga.iptv.providers.PlaybackTrace
import pt.liga.iptv.repository.CatalogRepository

class LigaViewModel(
    val repository: CatalogRepository,
    private val preferences: Preferences,
) : ViewModel() {
    val playback = MutableStateFlow<PlaybackState?>(null)
    private val playerChannelCategory = MutableStateFlow("")
    private val playerChannelQuery = MutableStateFlow("")
    val guide = MutableStateFlow<List<ProgrammeEntity>>(emptyList())
    private val playbackLoads: MutableMap<String, PlaybackLoads> = ConcurrentHashMap()
    private val playbackTraces: ArrayDeque<Pair<String, PlaybackTrace>> = ArrayDeque()
    private var playbackJob: Job? = null
    // Pending progress save; joined before a VOD position is read back.
    private var progressJob: Job? = null

    fun play(row: ContentEntity) {
        // Keep the player list filters while staying on the same source;
        // another source clears them.
        if (playback.value?.row?.sourceId != row.sourceId) {
            playerChannelCategory.value = ""
            playerChannelQuery.value = ""
        }
        // The old trace is closed and its job cancelled before the new trace is registered.
        playback.value?.trace?.close()
        playbackJob?.cancel()
        resetPlayerArchiveRequests()
        val trace = PlaybackTrace()
        trace.mark(PlaybackTrace.Stage.CLICK)
        playbackLoads[trace.id] = PlaybackLoads()
        // Keep only the last 12 traces and their loads.
        playbackTraces.addLast(row.sourceId to trace)
        // On the 13th play the oldest trace is evicted along with its loads entry, so both
        // collections stay at 12.
        while (playbackTraces.size > 12) {
            playbackLoads.remove(playbackTraces.removeFirst().second.id)
        }
        // Publish the state right away, before the request is resolved.
        val playbackOpen = PlaybackIntent(false)
        playbackOpen.select(trace.id)
        playback.value = PlaybackState(row, trace = trace, intent = playbackOpen)
        guide.value = emptyList()
        playbackJob = viewModelScope.launch {
            runCatching {
                // Resolve the request before loading the guide.
                val request = repository.playback(row, trace)
                // Let a pending progress save finish before the stored position
                // is read; LIVE rows have no position.
                if (row.kind != "LIVE") progressJob?.join()
                val position = if (preferences.resumePlayback.first() && row.kind != "LIVE") {
                    repository.position(row)
                } else {
                    0L
                }
                // Another `play()` may have started while the repository was
                // resolving this one. Check the trace's identity before publishing.
                if (playback.value?.trace?.id != trace.id) return@runCatching
                trace.mark(PlaybackTrace.Stage.POSITION)
                playback.value = PlaybackState(row, request = request, startPosition = position, trace = trace, intent = playbackOpen)
                // Launched as a child of playbackJob, so it is cancelled together with this
                // playback.
                launch { observePlaybackExtras(row, trace) }
                val loadedGuide = repository.guide(row)
                // The guide load can outlast a switch to another row; recheck before publishing.
                if (playback.value?.trace?.id == trace.id) guide.value = loadedGuide
            }.onFailure { error ->
                if (error is CancellationException || error !is Exception) throw error
                if (playback.value?.trace?.id != trace.id) return@onFailure
                trace.mark(PlaybackTrace.Stage.ERROR)
                playback.value = PlaybackState(row, error = CatalogRepository.safeError(error), trace = trace, intent = playbackOpen)
            }
        }
    }

    // LIVE rows keep no progress.
    fun saveProgress(row: ContentEntity, position: Long) {
        if (row.kind == "LIVE") return
        val previous = progressJob
        // Each save receives the save before it, and progressJob always holds the newest, which
        // play() joins before reading a position.
        progressJob = viewModelScope.launch {
            persistProgress(previous, row, position)
        }
    }

    // Progress is saved only when a request was resolved and no replay was playing.
    fun closePlayback(position: Long = 0L) {
        // Captured before the state is cleared below, since the save decision needs the request
        // and row.
        val state = playback.value
        val row = playback.value?.row
        playback.value?.trace?.close()
        playbackJob?.cancel()
        resetPlayerArchiveRequests()
        playback.value = null
        guide.value = emptyList()
        if (state?.request != null && row != null && state.replayProgramme == null) saveProgress(row, position)
    }

    fun adjacent(next: Boolean) {
        val row = playback.value ?: return
        // Only live rows that are not replaying have neighbours to step to.
        if (row.row.kind != "LIVE" || row.replayProgramme != null) return
        viewModelScope.launch {
            // The candidate is dropped if another play() or a close happened while the neighbour
            // was being looked up.
            repository.adjacent(row.row, next, preferences.hideAdult.first())?.let { candidate ->
                if (playback.value?.trace?.id == row.trace.id) play(candidate)
            }
        }
    }

    suspend fun nextEpisode(row: ContentEntity): ContentEntity? = repository.nextEpisode(row, preferences.hideAdult.first())

    companion object
}
