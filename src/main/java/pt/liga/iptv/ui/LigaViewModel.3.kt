package pt.liga.iptv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.persistence.CategoryEntity
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.FeedEntity
import pt.liga.iptv.persistence.PortalCategoryEntity
import pt.liga.iptv.persistence.Preferences
import pt.liga.iptv.persistence.ProgrammeEntity
import pt.liga.iptv.persistence.SeasonRow
import pt.liga.iptv.persistence.SeriesMetadataEntity
import pt.liga.iptv.persistence.SourceEntity
import pt.liga.iptv.persistence.SyncAttemptEntity
import pt.liga.iptv.playback.PlaybackLoads
import pt.liga.iptv.providers.PlaybackTrace
import pt.liga.iptv.repository.ArtworkStore
import pt.liga.iptv.repository.CatalogRepository
import pt.liga.iptv.repository.SyncStatus
import pt.liga.iptv.ui.v2.TvHomeCatalog
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque

@OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
class LigaViewModel(
    val repository: CatalogRepository,
    private val preferences: Preferences,
    private val artwork: ArtworkStore?,
) : ViewModel() {

    // The user's answer to a pending Xtream confirmation: source id and whether it was accepted.
    private val xtreamDecision = MutableStateFlow<Pair<String, Boolean>?>(null)

    /**
     * Iterates in insertion order.
     */
    private val artworkRequests = object : LinkedHashMap<String, Job>() {}

    val sources: StateFlow<List<SourceEntity>> = repository.sources.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList()
    )

    private val selection = MutableStateFlow(BrowseSelection())

    private val settingsSection: MutableStateFlow<SettingsSection> = MutableStateFlow(SettingsSection.GENERAL)

    /**
     * Keyed only on the source, so picking another feed or category reuses this query.
     * flatMapLatest cancels the previous source's query.
     */
    private val feeds: StateFlow<List<FeedEntity>> = selection
        .map { it.selectedSource }
        .distinctUntilChanged()
        .flatMapLatest { source ->
            if (source == null) flowOf(emptyList()) else repository.feeds(source)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val publishedSourceFeeds: StateFlow<List<FeedEntity>> = repository.publishedSourceFeeds()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val attempts: StateFlow<List<SyncAttemptEntity>> = selection
        .map { it.selectedFeedId }
        .distinctUntilChanged()
        .flatMapLatest { feedId ->
            if (feedId == null) flowOf(emptyList()) else repository.attempts(feedId)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Null while the selected feed id is not in the loaded list, for example before the feeds for
     * a new source arrive.
     */
    private val currentFeed: StateFlow<FeedEntity?> = combine(
        selection,
        feeds,
    ) { sel, list -> list.firstOrNull { it.id == sel.selectedFeedId } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // null until the value loads, so the initial never filters on a stale false mid-bind.
    val hideAdult: StateFlow<Boolean?> =
        preferences.hideAdult.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * filterNotNull holds back all paging until hideAdult has loaded, so the first page is never
     * built with a guessed value.
     */
    private val guideChannels: Flow<PagingData<ContentEntity>> = combine(
        selection,
        feeds,
        hideAdult.filterNotNull(),
    ) { sel, list, hide -> Triple(sel.selectedSource, list, hide) }
        .distinctUntilChanged()
        .flatMapLatest { (source, list, hide) -> repository.guideChannels(source, list, hide) }
        .cachedIn(viewModelScope)

    private val guideProgrammesByChannel = MutableStateFlow<Map<String, List<ProgrammeEntity>>>(emptyMap())
    private val guideProgrammes: StateFlow<Map<String, List<ProgrammeEntity>>> = guideProgrammesByChannel.asStateFlow()
    private val guideFocusedProgramme = MutableStateFlow<ProgrammeEntity?>(null)
    private val guideLoading = HashSet<String>()
    private val guideArchiveRequested = HashSet<String>()
    private val playerArchiveRequested = HashSet<String>()

    /**
     * The paging source is rebuilt only when the feed or hideAdult changes by equals. With no feed
     * it shows an empty page.
     */
    private val categories: Flow<PagingData<CategoryEntity>> = combine(
        currentFeed,
        hideAdult.filterNotNull(),
    ) { feed, hide -> feed to hide }
        .distinctUntilChanged()
        .flatMapLatest { (feed, hide) ->
            if (feed == null) flowOf(PagingData.empty()) else repository.categories(feed, hide)
        }
        .cachedIn(viewModelScope)

    private val portalCategory: StateFlow<PortalCategoryEntity?> = selection
        .map { it.selectedCategory }
        .distinctUntilChanged()
        .flatMapLatest { category ->
            if (category == null) flowOf(null) else repository.portalCategory(category)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private val clearedAt: StateFlow<Long?> = selection
        .map { it.selectedFeedId }
        .distinctUntilChanged()
        .flatMapLatest { feedId ->
            if (feedId == null) flowOf(null) else repository.clearedAt(feedId)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private val xtreamSuggestion: StateFlow<FeedEntity?> = selection
        .map { it.selectedSource }
        .distinctUntilChanged()
        .flatMapLatest { source ->
            if (source == null) flowOf(null) else repository.xtreamSuggestion(source)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * The key holds the whole selection, so a change to any of its fields rebuilds the paging
     * source. cachedIn keeps loaded pages in viewModelScope for collectors that come back.
     */
    private val contents: Flow<PagingData<ContentEntity>> = combine(
        selection,
        currentFeed,
        portalCategory,
    ) { sel, feed, portal -> Triple(sel, feed, portal) }
        .combine(hideAdult.filterNotNull()) { key, hide -> key to hide }
        .distinctUntilChanged()
        .flatMapLatest { (key, hide) -> repository.contents(key.first, key.second, key.third, hide) }
        .cachedIn(viewModelScope)

    private val series = MutableStateFlow<SeriesSelection?>(null)
    private val seriesCategory = MutableStateFlow("")
    private val detail = MutableStateFlow<DetailSelection?>(null)
    private val detailRelated = MutableStateFlow<List<ContentEntity>>(emptyList())
    private val detailMetadata = MutableStateFlow("")
    private val detailSynopsis = MutableStateFlow("")
    private val detailSynopsisLoading = MutableStateFlow(false)

    // Synopses already fetched, keyed by content.
    private val synopsisCache = object : LinkedHashMap<String, String>() {}

    /**
     * Re-run when the sources list changes as well as the series, so a source added later can
     * still supply the feed.
     */
    private val seriesFeed: StateFlow<FeedEntity?> = combine(
        series,
        sources,
    ) { selected, list -> selected to list }
        .distinctUntilChanged()
        .flatMapLatest { (selected, list) ->
            if (selected == null) flowOf(null) else repository.seriesFeed(selected, list)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * No distinctUntilChanged is needed, because the series StateFlow already drops equal
     * selections.
     */
    private val seriesMetadata: StateFlow<SeriesMetadataEntity?> = series
        .flatMapLatest { selected ->
            if (selected == null) flowOf(null) else repository.seriesMetadata(selected)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private val selectedSeason = MutableStateFlow(-1)
    private val selectedSeasonKey = MutableStateFlow("")

    /**
     * An empty feed id stands for a series whose feed has not been resolved yet.
     */
    private val episodeLocation: Flow<Pair<SeriesSelection?, String>> = combine(
        series,
        seriesFeed,
    ) { selected, feed -> selected to (feed?.id ?: "") }

    private val seasons: Flow<PagingData<SeasonRow>> = combine(
        episodeLocation,
        sources,
    ) { location, list -> location to list }
        .combine(hideAdult.filterNotNull()) { key, hide -> key to hide }
        .distinctUntilChanged()
        .flatMapLatest { (key, hide) -> repository.seasons(key.first, key.second, hide) }
        .cachedIn(viewModelScope)

    /**
     * Season number and key are paired, so changing either one rebuilds the episode pages.
     */
    private val episodes: Flow<PagingData<ContentEntity>> = combine(
        episodeLocation,
        combine(selectedSeason, selectedSeasonKey) { season, key -> season to key },
        sources,
    ) { location, season, list -> Triple(location, season, list) }
        .combine(hideAdult.filterNotNull()) { key, hide -> key to hide }
        .distinctUntilChanged()
        .flatMapLatest { (key, hide) -> repository.episodes(key.first, key.second, key.third, hide) }
        .cachedIn(viewModelScope)

    private val playback = MutableStateFlow<PlaybackState?>(null)
    private val playerChannelCategory = MutableStateFlow("")
    private val playerChannelQuery = MutableStateFlow("")

    /**
     * Keyed on sourceId alone, so other playback changes do not re-query the live feed.
     */
    private val playerLiveFeed: StateFlow<FeedEntity?> = playback
        .map { it?.sourceId }
        .distinctUntilChanged()
        .flatMapLatest { source ->
            if (source == null) flowOf(null) else repository.liveFeed(source)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Same pattern as categories, but it follows the playing source instead of the browse
     * selection.
     */
    private val playerChannelCategories: Flow<PagingData<CategoryEntity>> = combine(
        playerLiveFeed,
        hideAdult.filterNotNull(),
    ) { feed, hide -> feed to hide }
        .distinctUntilChanged()
        .flatMapLatest { (feed, hide) ->
            if (feed == null) flowOf(PagingData.empty()) else repository.categories(feed, hide)
        }
        .cachedIn(viewModelScope)

    /**
     * Only the query is debounced. With 250 ms, typing "abc" quickly reaches the repository once
     * as "abc", while feed, category and hideAdult changes pass through at once, paired with the
     * latest settled query.
     */
    private val playerChannels: Flow<PagingData<ContentEntity>> = combine(
        playerLiveFeed,
        playerChannelCategory,
        playerChannelQuery.debounce(250),
        hideAdult.filterNotNull(),
    ) { feed, category, query, hide -> Triple(feed, category, query) to hide }
        .distinctUntilChanged()
        .flatMapLatest { (key, hide) ->
            val (feed, category, query) = key
            if (feed == null) flowOf(PagingData.empty()) else repository.channels(feed, category, query, hide)
        }
        .cachedIn(viewModelScope)

    /**
     * Insertion order is kept, so iteration goes oldest first.
     */
    private val playbackLoads: MutableMap<String, PlaybackLoads> = LinkedHashMap()

    private val playbackTraces = ArrayDeque<Pair<String, PlaybackTrace>>()

    private val guide = MutableStateFlow<List<ProgrammeEntity>>(emptyList())
    private val epgAvailable = MutableStateFlow(false)
    private val nowPlaying = MutableStateFlow<Map<String, ProgrammeEntity>>(emptyMap())
    private val nowPlayingRows: StateFlow<Map<String, ProgrammeEntity>> = nowPlaying.asStateFlow()
    private val upNext = MutableStateFlow<Map<String, ProgrammeEntity>>(emptyMap())
    private val upNextRows: StateFlow<Map<String, ProgrammeEntity>> = upNext.asStateFlow()

    // Per-row lookups read the current value at call time.
    private val nowPlayingCell: (ContentEntity) -> ProgrammeEntity? = { row -> nowPlaying.value[row.id] }
    private val upNextCell: (ContentEntity) -> ProgrammeEntity? = { row -> upNext.value[row.id] }

    private val miniEpgRequested = LinkedHashSet<String>()
    private var miniEpgSource: String = ""
    private var miniEpgGeneration: String = ""

    private val favouriteRows = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    /**
     * A row with no entry counts as not favourite.
     */
    private val isFavouriteCell: (ContentEntity) -> Boolean = { row -> favouriteRows.value[row.id] == true }

    private val message = MutableStateFlow("")

    private val confirmingXtream = MutableStateFlow<Pair<String, SourceConfig>?>(null)
    /**
     * This is the same instance as confirmingXtream, so a write through either name is seen by
     * both.
     */
    private val pendingXtreamConfirmation: MutableStateFlow<Pair<String, SourceConfig>?> = confirmingXtream
    private val confirmedXtream = MutableStateFlow<Set<String>>(emptySet())
    val xtreamDialogOutcome = MutableStateFlow<Pair<String, String>?>(null)

    /**
     * The gate always returns true and records the fixed outcome before reporting it, so no
     * confirmation ever waits on xtreamDecision.
     */
    init {
        // Every Xtream confirmation is answered automatically, without asking the user.
        repository.setXtreamConfirmationGate { source, _ ->
            xtreamDialogOutcome.value = source to "automatico"
            repository.reportXtreamDialogVerdict("automatico")
            true
        }
        // A declined decision still clears confirmingXtream; only an accepted one adds the source
        // to confirmedXtream. Sending the same pair twice in a row does nothing, since a StateFlow
        // drops equal values.
        viewModelScope.launch {
            xtreamDecision.collect { decision ->
                if (decision == null) return@collect
                val (source, accepted) = decision
                if (accepted) confirmedXtream.update { it + source }
                confirmingXtream.value = null
            }
        }
    }

    /**
     * Started eagerly, so the status is tracked from creation on. It is null when the selected
     * source has no entry.
     */
    private val syncStatus: StateFlow<SyncStatus?> = combine(
        selection,
        repository.statuses,
    ) { sel, statuses -> statuses[sel.selectedSource] }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val requestedSources: StateFlow<Set<String>> = repository.requestedSources

    /**
     * Built on first access and then reused, so every caller shares one catalog bound to
     * viewModelScope.
     */
    val tvHomeCatalog: TvHomeCatalog by lazy {
        TvHomeCatalog(repository, selection, hideAdult, requestedSources, viewModelScope)
    }

    /**
     * An empty string stands for no selected source, so recents are still queried without one.
     */
    private val homeSource: Flow<String> = selection
        .map { it.selectedSource ?: "" }
        .distinctUntilChanged()

    /**
     * Three empty rows stand in until the first recents arrive.
     */
    private val homeRecents: StateFlow<HomeRows> = combine(
        homeSource,
        hideAdult.filterNotNull(),
    ) { source, hide -> source to hide }
        .distinctUntilChanged()
        .flatMapLatest { (source, hide) ->
            repository.recents(source, hide).map { rows -> HomeRows(rows.first, rows.second, rows.third) }
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            HomeRows(emptyList(), emptyList(), emptyList()),
        )

    private val serverState = MutableStateFlow<Map<String, String>>(emptyMap())
    private val serverProbeAt = ConcurrentHashMap<String, Long>()
    private val serverProbeJobs = ConcurrentHashMap<String, Job>()
    /**
     * At most two holders of this gate run at once.
     */
    private val serverProbeGate = Semaphore(2)
    private val serverReports = ConcurrentHashMap<String, Pair<Long, String>>()

    private val allSourceAttempts: StateFlow<List<SyncAttemptEntity>> = repository.attemptsAcrossSources()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val allSyncStatuses: StateFlow<Map<String, SyncStatus>> = repository.statuses

    private val backgroundSyncFailures: StateFlow<Map<String, String>> = backgroundSync.failures

    /**
     * Counts as enabled until the preference loads.
     */
    private val resumeEnabled: StateFlow<Boolean> = preferences.resumePlayback
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)

    init {
        // Restores the last used source once it is among the known sources.
        viewModelScope.launch {
            // Emits null when the saved id is not among the sources, and nothing is selected then.
            // It fires again whenever either flow changes.
            combine(sources, preferences.lastSource) { list, saved ->
                list.firstOrNull { it.id == saved }?.id
            }.collect { restored ->
                if (restored != null && selection.value.selectedSource == null) {
                    // Only fills an empty selection, so a source the user has already chosen is
                    // never overwritten. copy keeps the other selection fields.
                    selection.value = selection.value.copy(selectedSource = restored)
                }
            }
        }
    }

    private val switching = MutableStateFlow(false)

    /**
     * False when no source is selected.
     */
    private val replaySupport: StateFlow<Boolean> = selection
        .map { it.selectedSource }
        .distinctUntilChanged()
        .flatMapLatest { source ->
            if (source == null) flowOf(false) else repository.replaySupport(source)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /**
     * Starts as an empty string and is replaced as soon as the stored value loads.
     */
    val defaultEpgUrl: StateFlow<String> =
        preferences.defaultEpgUrl.stateIn(viewModelScope, SharingStarted.Eagerly, "")

    private val listInUse = MutableStateFlow(false)
}
