package pt.liga.iptv.ui

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import java.time.LocalDate
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.FeedEntity
import pt.liga.iptv.persistence.Preferences
import pt.liga.iptv.persistence.ProgrammeEntity
import pt.liga.iptv.persistence.SourceEntity
import pt.liga.iptv.persistence.SyncAttemptEntity
import pt.liga.iptv.playback.isGuideArchiveCandidate
import pt.liga.iptv.playback.mergePlayerGuideRows
import pt.liga.iptv.repository.ArtworkStore
import pt.liga.iptv.repository.CatalogRepository

class LigaViewModel(val repository: CatalogRepository, preferences: Preferences, private val artwork: ArtworkStore? = null) : ViewModel() {
    private val artworkRequests = LinkedHashMap<String, MutableStateFlow<Bitmap?>>()

    fun artworkState(row: ContentEntity): MutableStateFlow<Bitmap?> {
        // The generation is part of the key, so a refreshed row starts its own request instead of
        // reusing an older bitmap.
        val key = "${row.sourceId}:${row.id}:${row.generation}"
        return synchronized(artworkRequests) {
            // getOrPut runs under the lock, so concurrent callers for one key share one flow and
            // only the first launches a load.
            artworkRequests.getOrPut(key) {
                val state = MutableStateFlow<Bitmap?>(null)
                if (artwork != null) viewModelScope.launch {
                    try {
                        val request = repository.artworkRequest(row)
                        if (request == null) artwork.noteMissingUrl() else
                            // Two load attempts, with a short pause after the first failed one.
                            repeat(2) { attempt ->
                                artwork.load(request)?.let { state.value = it; return@launch }
                                // No pause follows the second failure; the state then stays null
                                // and no counter is noted.
                                if (attempt == 0) delay(1_800)
                            }
                    } catch (cancelled: CancellationException) {
                        // Cancellation is rethrown so a cleared scope is not counted as an invalid
                        // URL.
                        throw cancelled
                    } catch (e: Exception) {
                        // Any failure from building or loading the request counts once as invalid;
                        // the state stays null.
                        artwork.noteInvalidUrl()
                    }
                }
                state
            }
        }
    }

    // Read-only view of the same deduplicated request flow as artworkState().
    fun artworkRowState(row: ContentEntity): StateFlow<Bitmap?> = artworkState(row).asStateFlow()

    fun artworkCounters(): String = artwork?.honestCounters ?: "sem carregamento de imagens nesta sessão"
    val sources: StateFlow<List<SourceEntity>> = repository.sources().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val selection = MutableStateFlow(BrowseSelection())

    fun openSettings(section: SettingsSection) {
        settingsSection.value = section
        navigate(Destination.SETTINGS)
    }

    val settingsSection = MutableStateFlow(SettingsSection.SOURCES)
    val feeds = repository.feeds().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * This view nulls the live, VOD and EPG generations of every feed.
     */
    val publishedSourceFeeds = feeds.map { rows -> rows.map { it.copy(liveGeneration = null, vodGeneration = null, epgGeneration = null) } }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val attempts: StateFlow<List<SyncAttemptEntity>> = repository.attempts().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val currentFeed: StateFlow<FeedEntity?> = combine(selection, feeds) { current, rows -> rows.firstOrNull { it.id == current.sourceId } }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    /**
     * Starts eagerly with true, so adult rows stay hidden until the stored preference arrives.
     */
    val hideAdult = preferences.hideAdult.stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /**
     * flatMapLatest drops the previous pager on each selection change; cachedIn shares the pages
     * between collectors.
     */
    val guideChannels: Flow<PagingData<ContentEntity>> = selection.flatMapLatest { repository.payloadRows(it.sourceId, listOf("LIVE"), it.query, it.tvGroup) }.cachedIn(viewModelScope)
    val guideProgrammes: StateFlow<Map<String, List<ProgrammeEntity>>> = selection.flatMapLatest { repository.guide(it.sourceId) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())
    val guideFocusedProgramme = MutableStateFlow<ProgrammeEntity?>(null)

    private var playerArchiveJob: Job? = null
    private val playerArchiveRequested = HashSet<String>()

    private fun resetPlayerArchiveRequests() {
        playerArchiveJob?.cancel()
        playerArchiveJob = null
        playerArchiveRequested.clear()
    }

    fun loadPlayerArchivedGuideDay(channel: ContentEntity, offset: Int) {
        // Only today and the two previous days, and only for live rows.
        if (offset !in -2..0 || channel.kind != "LIVE") return
        val current = playback.value ?: return
        // The channel must match the playing row, including generation.
        if (current.row.sourceId != channel.sourceId || current.row.id != channel.id || current.row.generation != channel.generation) return
        val traceId = current.trace.id
        val day = LocalDate.now().plusDays(offset.toLong())
        // One archive request per playback trace and day.
        val key = "$traceId:$day"
        // add() returns false for a key already requested.
        if (!playerArchiveRequested.add(key)) return
        // A request for another day cancels the one in flight; that cancelled job drops its key so
        // the day can be asked for again.
        playerArchiveJob?.cancel()
        playerArchiveJob = viewModelScope.launch {
            try {
                val rows = repository.archivedGuideDay(channel, day)
                // Only merge when the same playback is still active.
                if (playback.value?.trace?.id == traceId && rows.isNotEmpty()) {
                    guide.value = mergePlayerGuideRows(guide.value, rows)
                }
            } catch (cancelled: CancellationException) {
                // Dropping the key lets a later call retry this day.
                playerArchiveRequested.remove(key)
                throw cancelled
            } catch (e: Exception) {
                playerArchiveRequested.remove(key)
            }
        }
    }

    fun onGuideCellFocused(channel: ContentEntity, programme: ProgrammeEntity?) {
        guideFocusedProgramme.value = programme
        loadGuideWindow(channel)
    }

    fun onGuideCellSelected(channel: ContentEntity, programme: ProgrammeEntity?) {
        // A cell without a programme only loads the guide window.
        if (programme == null) { loadGuideWindow(channel); return }
        val current = System.currentTimeMillis()
        when {
            // An ended programme plays only if it qualifies for replay on this channel.
            programme.endsAt <= current -> viewModelScope.launch {
                if (isGuideArchiveCandidate(programme, current, replayAvailableFor(channel))) playReplay(channel, programme)
                else message.value = "Replay indisponível para este programa."
            }
            programme.startsAt > current -> message.value = "Este programa ainda não começou."
            else -> play(channel)
        }
    }

}
