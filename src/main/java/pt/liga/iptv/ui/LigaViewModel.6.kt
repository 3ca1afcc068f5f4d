package pt.liga.iptv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.ProgrammeEntity
import pt.liga.iptv.playback.PlaybackLoads
import pt.liga.iptv.providers.PlaybackTrace
import pt.liga.iptv.repository.SyncStatus
import pt.liga.iptv.ui.v2.TvHomeCatalog

class LigaViewModel : ViewModel() {
    private val xtreamDecision = MutableStateFlow<Pair<String, Boolean?>>("" to null)
    private val playbackLoads: MutableMap<String, PlaybackLoads> = java.util.concurrent.ConcurrentHashMap()
    private val playbackTraces = ArrayDeque<Pair<String, PlaybackTrace>>()

    /**
     * Only traces started strictly after the cutoff count, newest three in queue order; a trace
     * without a load report gets an empty second line.
     */
    fun playbackReport(source: String, cutoff: Long): String =
        playbackTraces.filter { it.first == source && it.second.startedAt > cutoff }
            .takeLast(3)
            .joinToString("\n\n") {
                "${it.second.report()}\n${playbackLoads[it.second.id]?.report().orEmpty()}"
            }

    val guide = MutableStateFlow<List<ProgrammeEntity>>(emptyList())
    private val epgAvailable = MutableStateFlow(false)
    private val nowPlaying = MutableStateFlow<Map<String, ProgrammeEntity>>(emptyMap())
    val nowPlayingRows: StateFlow<Map<String, ProgrammeEntity>> = nowPlaying.asStateFlow()
    private val upNext = MutableStateFlow<Map<String, ProgrammeEntity>>(emptyMap())
    val upNextRows: StateFlow<Map<String, ProgrammeEntity>> = upNext.asStateFlow()

    // Cell lookups read the already observed state without suspending.
    val nowPlayingCell: (ContentEntity) -> ProgrammeEntity? = { nowPlaying.value[it.id] }
    val upNextCell: (ContentEntity) -> ProgrammeEntity? = { upNext.value[it.id] }
    private val miniEpgRequested = LinkedHashSet<String>()
    private var miniEpgSource: String? = null
    private var miniEpgGeneration: String? = null
    private val favouriteRows = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val isFavouriteCell: (ContentEntity) -> Boolean = { favouriteRows.value[it.id] == true }
    fun onEpgFeedChanged(source: String, generation: String) {
        // The same source and generation keep the cached rows instead of clearing them.
        if (source == miniEpgSource && generation == miniEpgGeneration) return
        miniEpgSource = source
        miniEpgGeneration = generation
        miniEpgRequested.clear()
        nowPlaying.value = emptyMap()
        upNext.value = emptyMap()
        epgAvailable.value = generation.isNotBlank()
    }

    // A derivation belongs to the EPG feed generation in which it was asked:
    // results that arrive after the feed changed must not publish.
    fun observeNowPlaying(row: ContentEntity) {
        if (row.kind != "LIVE" || row.sourceId.isBlank()) return
        // The set's insertion order makes first() the oldest request, and a row already requested
        // returns here without a second lookup.
        if (!miniEpgRequested.add(row.id)) return
        // Keeps the request set bounded, dropping the oldest row's programmes.
        if (miniEpgRequested.size > 192) {
            val oldest = miniEpgRequested.first()
            miniEpgRequested.remove(oldest)
            nowPlaying.value = nowPlaying.value - oldest
            upNext.value = upNext.value - oldest
        }
        // Captured before the launch, so the check after the repository calls compares against the
        // feed as it was when the row was asked for.
        val generation = miniEpgGeneration
        val source = row.sourceId
        viewModelScope.launch {
            try {
                // A blank generation leaves this false, so each launch asks the repository whether
                // the source has EPG.
                if (!epgAvailable.value && !repository.hasEpg(source)) return@launch
                val now = repository.currentProgramme(row)
                val next = repository.nextProgramme(row)
                // Checking the source as well as the generation keeps a row whose source is not
                // the current feed's source from ever publishing.
                if (source != miniEpgSource || generation != miniEpgGeneration) return@launch
                if (now != null) nowPlaying.value = nowPlaying.value + (row.id to now)
                if (next != null) upNext.value = upNext.value + (row.id to next)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failed: Exception) {
                // Forgetting the row lets a later observe retry after a failed lookup.
                miniEpgRequested.remove(row.id)
            }
        }
    }

    fun observeFavourite(row: ContentEntity) {
        if (row.sourceId.isBlank()) return
        if (favouriteRows.value.containsKey(row.id)) return
        viewModelScope.launch {
            try {
                val favourite = repository.isFavourite(row)
                // Checked again after the suspend because two launches for one row can overlap;
                // the first stored answer is kept.
                if (!favouriteRows.value.containsKey(row.id)) {
                    favouriteRows.value = favouriteRows.value + (row.id to favourite)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failed: Exception) {
                // The row stays unresolved, so a later observe asks again.
            }
        }
    }

    val message = MutableStateFlow("")

    private val confirmingXtream = MutableStateFlow<Pair<String, SourceConfig>?>(null)
    val pendingXtreamConfirmation = MutableStateFlow<Pair<String, SourceConfig>?>(null)
    private val confirmedXtream = MutableStateFlow<Set<String>>(emptySet())
    val xtreamDialogOutcome = MutableStateFlow<Pair<String, String>?>(null)

    fun confirmXtreamConversion(source: String) {
        confirmedXtream.value = confirmedXtream.value + source
        confirmingXtream.value = null
        xtreamDecision.value = source to true
    }

    fun dismissXtreamSuggestion(source: String) {
        confirmingXtream.value = null
        xtreamDecision.value = source to false
    }

    val syncStatus: StateFlow<SyncStatus> = repository.syncStatus
    val requestedSources: StateFlow<Set<String>> = repository.requestedSources
    val tvHomeCatalog: TvHomeCatalog by lazy { TvHomeCatalog(repository) }
    val homeRecents: StateFlow<HomeRows> = repository.homeRecents
    val serverState = MutableStateFlow<Map<String, String>>(emptyMap())

}
