/*
 * Keeps the app's browsing, guide, detail, series and playback state as StateFlows and paging
 * flows, and turns user actions into repository calls. Most read flows map one BrowseSelection to
 * a source, category or generation, drop repeats with distinctUntilChanged and switch with
 * flatMapLatest, so a new selection stops collecting the previous query. Paging flows are cached
 * in viewModelScope. Many actions launch coroutines that publish only if the trace id, source or
 * generation captured at launch still matches. A backup restore sets a flag that makes source
 * selection, syncing and server checks return early until the restore finishes.
 */
package pt.liga.iptv.ui

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import java.time.Instant
import java.time.LocalDate
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import pt.liga.iptv.backup.BackupPayloadV1
import pt.liga.iptv.domain.Module
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.ProviderFailure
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
import pt.liga.iptv.playback.isGuideArchiveCandidate
import pt.liga.iptv.playback.mergePlayerGuideRows
import pt.liga.iptv.providers.PageDemand
import pt.liga.iptv.providers.PlaybackIntent
import pt.liga.iptv.providers.PlaybackTrace
import pt.liga.iptv.providers.StalkerMetrics
import pt.liga.iptv.providers.TransferMetrics
import pt.liga.iptv.repository.ArtworkStore
import pt.liga.iptv.repository.CatalogRepository
import pt.liga.iptv.repository.SeriesTreeStore.TreeOutcome
import pt.liga.iptv.repository.SourceSyncRunner
import pt.liga.iptv.repository.SyncStatus
import pt.liga.iptv.ui.v2.TvHomeCatalog

/**
 * Takes an optional ArtworkStore. Without one, every artwork state stays null and artworkCounters
 * returns a fixed message.
 */
@OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
class LigaViewModel(
    val repository: CatalogRepository,
    private val preferences: Preferences,
    private val artwork: ArtworkStore?,
) : ViewModel() {

    // The user's answer to a pending Xtream confirmation: source id and whether it was accepted.
    private val xtreamDecision = MutableStateFlow<Pair<String, Boolean>?>(null)

    // Access-ordered map of artwork requests that evicts the least-recently-used entry once it
    // holds more than 96 entries.
    private val artworkRequests = object : LinkedHashMap<String, MutableStateFlow<Bitmap?>>(96, 0.75f, true) {
        // LinkedHashMap calls this after each insert, so adding the 97th key drops the least
        // recently accessed one. Its launched load keeps running in viewModelScope, but later
        // calls for that key create a new state and start a new load.
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<String, MutableStateFlow<Bitmap?>>?,
        ) = size > 96
    }

    /**
     * WhileSubscribed(5_000) keeps the upstream alive for five seconds after the last collector
     * leaves. The value is an empty list until the repository first emits.
     */
    val sources: StateFlow<List<SourceEntity>> = repository.sources.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList()
    )

    /**
     * The browse position, holding source, destination, category and query. Most flows below
     * derive from it, and every helper replaces it through copy().
     */
    val selection = MutableStateFlow(BrowseSelection())

    /**
     * Set by openSettings just before it navigates to the settings destination.
     */
    val settingsSection: MutableStateFlow<SettingsSection> = MutableStateFlow(SettingsSection.GENERAL)

    /**
     * When the source changes, flatMapLatest stops the old source's feed query. The state still
     * holds the old list until the new source emits.
     */
    val feeds: StateFlow<List<FeedEntity>> = selection
        // Emits every selection's source, repeats included; distinctUntilChanged filters them.
        .map { it.source }
        .distinctUntilChanged()
        .flatMapLatest { source -> repository.feeds(source) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val publishedSourceFeeds: StateFlow<List<FeedEntity>> = repository.publishedSourceFeeds()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val attempts: StateFlow<List<SyncAttemptEntity>> = selection
        .map { it.source }
        .distinctUntilChanged()
        // Forwards the repository's attempts stream for this source unchanged.
        .flatMapLatest { source -> repository.attempts(source) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * The first feed matching the selected source and module, or null when none matches, for
     * example before the feeds for a new source arrive.
     */
    val currentFeed: StateFlow<FeedEntity?> = combine(
        selection,
        feeds,
    ) { sel, list ->
        list.firstOrNull { it.sourceId == sel.source && it.module == sel.destination.module()?.name }
    }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // null until the value loads, so the initial never filters on a stale false mid-bind.
    val hideAdult: StateFlow<Boolean?> =
        preferences.hideAdult.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Live channels for the guide, taken from the generation of the selected source's LIVE feed.
     * The key is only that generation string plus the hide flag, so a new feed list with an
     * unchanged LIVE generation does not restart paging. filterNotNull holds the first query until
     * the preference has loaded.
     */
    val guideChannels: Flow<PagingData<ContentEntity>> = combine(
        selection,
        feeds,
        hideAdult.filterNotNull(),
    ) { sel, list, hide ->
        val gen = list
            .firstOrNull { it.sourceId == sel.source && it.module == "LIVE" }
            ?.generation ?: ""
        Pair(gen, hide)
    }
        .distinctUntilChanged()
        .flatMapLatest { (generation, hide) ->
            // A blank generation yields empty paging data without querying the repository.
            if (generation.isBlank()) {
                flowOf(PagingData.empty())
            } else {
                // Passes blank category and query, unlike playerChannels, which forwards the
                // values the user chose.
                repository.contents(generation, "", "", hide)
            }
        }
        .cachedIn(viewModelScope)

    /**
     * Programmes per channel, keyed as sourceId:id:generation. In this class only loadGuideWindow,
     * loadArchivedGuideDay, clearGuideWindows and the backup restore replace it, each time with a
     * new map.
     */
    val guideProgrammesByChannel = MutableStateFlow<Map<String, List<ProgrammeEntity>>>(emptyMap())
    val guideProgrammes: StateFlow<Map<String, List<ProgrammeEntity>>> = guideProgrammesByChannel.asStateFlow()
    /**
     * Set by onGuideCellFocused and cleared by clearGuideWindows.
     */
    val guideFocusedProgramme = MutableStateFlow<ProgrammeEntity?>(null)
    /**
     * Keys with a guide load in flight. add() tests and marks in one step, and the load's finally
     * removes the key whatever the outcome.
     */
    private val guideLoading = HashSet<String>()
    /**
     * Archive days already requested, keyed as sourceId:id:generation:day. A key is removed again
     * after failure or cancellation so that day can be retried.
     */
    private val guideArchiveRequested = HashSet<String>()
    /**
     * Player archive days, keyed by trace id and day. Cleared whenever the player archive job is
     * reset.
     */
    private val playerArchiveRequested = HashSet<String>()

    /**
     * Categories of the current feed's generation. A null feed gives an empty generation and so
     * empty paging data.
     */
    val categories: Flow<PagingData<CategoryEntity>> = combine(
        currentFeed,
        hideAdult.filterNotNull(),
    ) { feed, hide ->
        feed?.generation.orEmpty() to hide
    }
        .distinctUntilChanged()
        .flatMapLatest { (generation, hide) ->
            // A blank generation yields empty paging data and never reaches the repository.
            if (generation.isBlank()) flowOf(PagingData.empty()) else repository.categories(generation, hide)
        }
        .cachedIn(viewModelScope)

    /**
     * The stored record for the selected source, module name and category. Destinations without a
     * module pass an empty module name. The contents flow reads its generation fields.
     */
    val portalCategory: StateFlow<PortalCategoryEntity?> = selection
        .map { selection ->
            val module = selection.destination.module()
            Triple(
                selection.source,
                module?.name.orEmpty(),
                selection.category,
            )
        }
        .distinctUntilChanged()
        .flatMapLatest { (source, module, category) -> repository.portalCategory(source, module, category) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val clearedAt: StateFlow<Long?> = selection
        // One source for each selection, repeats included, in upstream order.
        .map { it.source }
        .distinctUntilChanged()
        .flatMapLatest { source -> repository.diagnosticClearedAt(source) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * A blank source yields null without calling the repository.
     */
    val xtreamSuggestion: StateFlow<FeedEntity?> = selection
        .map { selection -> selection.source }
        .distinctUntilChanged()
        .flatMapLatest { source ->
            if (source.isBlank()) flowOf(null) else repository.xtreamSuggestion(source)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Main browse listing. For the category listing, the generation comes from portalCategory when
     * that record matches the current selection; otherwise it is the current feed's generation, or
     * empty when there is no feed.
     */
    val contents: Flow<PagingData<ContentEntity>> = combine(
        selection,
        currentFeed,
        portalCategory,
    ) { selected, feed, entity ->
        val generation = entity
            ?.takeIf {
                // portalCategory is a separate state and can still hold the previous selection's
                // record when selection changes. This filter stops that stale record from choosing
                // the generation.
                it.sourceId == selected.source &&
                    it.module == selected.destination.module()?.name &&
                    it.categoryId == selected.category &&
                    it.generation.isNotBlank()
            }
            ?.let {
                PageDemand.displayedGeneration(
                    it.generation,
                    it.fallbackGeneration,
                    it.received,
                    it.fallbackCount,
                )
            }
        // The whole selection is part of the key, so any change to it, even to the query alone,
        // restarts the listing.
        selected to (generation ?: feed?.generation.orEmpty())
    }
        .combine(hideAdult.filterNotNull()) { location, hide -> Triple(location.first, location.second, hide) }
        .distinctUntilChanged()
        // The generation is used only by the category listing; the hide flag reaches every branch.
        .flatMapLatest { (selected, generation, hide) ->
            when (selected.destination) {
                Destination.SEARCH ->
                    repository.search(selected.source, selected.query, hide)
                Destination.FAVOURITES ->
                    repository.activity(
                        selected.source,
                        favourites = true,
                        hideAdult = hide
                    )
                // Recent and favourites differ only in favourites.
                Destination.RECENT ->
                    repository.activity(
                        selected.source,
                        favourites = false,
                        hideAdult = hide
                    )
                else ->
                    repository.contents(
                        generation = generation,
                        category = selected.category,
                        "",
                        hideAdult = hide
                    )
            }
        }
        .cachedIn(viewModelScope)

    /**
     * The opened series, set by open() for SERIES rows and cleared by closeSeries(). seriesFeed,
     * seriesMetadata, seasons and episodes all key off it.
     */
    val series = MutableStateFlow<SeriesSelection?>(null)
    /**
     * Category name of the opened series, filled in later by open().
     */
    val seriesCategory = MutableStateFlow("")
    /**
     * The open non-live row. openDetail and closeDetail reset the related rows, metadata and
     * synopsis flows below along with it.
     */
    val detail = MutableStateFlow<DetailSelection?>(null)
    val detailRelated = MutableStateFlow<List<ContentEntity>>(emptyList())
    val detailMetadata = MutableStateFlow("")
    val detailSynopsis = MutableStateFlow("")
    val detailSynopsisLoading = MutableStateFlow(false)

    // Synopses already fetched, keyed by content: an access-ordered LRU cache holding at most 64
    // entries.
    private val synopsisCache = object : LinkedHashMap<String, String>(64, 0.75f, true) {
        // Because the cache is access-ordered, the get in openDetail also marks an entry as
        // recently used, which delays its eviction.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean = size > 64
    }

    val seriesFeed: StateFlow<FeedEntity?> = combine(
        series,
        sources,
    ) { selected, list ->
        // True when the selected series' origin source uses the M3U protocol.
        val srcId = selected?.row?.sourceId
        // Until sources has loaded, the lookup finds nothing and the comparison is false, so the
        // non-M3U key EPISODES:id is requested at first.
        selected to (list.firstOrNull { it.id == srcId }?.protocol == "M3U")
    }
        .distinctUntilChanged()
        // No selection emits null; an M3U series asks for the series feed, otherwise
        // "EPISODES:42" for row id 42.
        .flatMapLatest { (selected, m3u) ->
            selected?.let {
                repository.metadataFeed(
                    it.row.sourceId,
                    if (m3u) "SERIES" else "EPISODES:${it.row.id}"
                )
            } ?: flowOf(null)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * There is no distinctUntilChanged here because series is a MutableStateFlow, which already
     * skips equal values.
     */
    val seriesMetadata: StateFlow<SeriesMetadataEntity?> = series
        .flatMapLatest { selected ->
            if (selected == null) flowOf(null) else repository.seriesMetadata(selected.row.sourceId, selected.row.id)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * -1 means no season is chosen. selectSeason sets it together with selectedSeasonKey, and
     * open() and closeSeries() reset it to -1.
     */
    val selectedSeason = MutableStateFlow(-1)
    val selectedSeasonKey = MutableStateFlow("")

    /**
     * Uses the series feed's generation when that feed exists, else the generation captured when
     * the series was opened, else an empty string.
     */
    private val episodeLocation: Flow<Pair<SeriesSelection?, String>> = combine(
        series,
        seriesFeed,
    ) { openedSeries, feed -> Pair(openedSeries, feed?.generation ?: openedSeries?.generation ?: "") }

    /**
     * The generation is part of the key, so when the series feed arrives after the series opens,
     * seasons restart on the feed's generation.
     */
    val seasons: Flow<PagingData<SeasonRow>> = combine(
        episodeLocation,
        sources,
    ) { location, list ->
        // Pairs the series location with whether the selected row's source uses the M3U or
        // STALKER protocol. A source missing from the list yields a null protocol, so false.
        val srcId = location.first?.row?.sourceId
        location to (list.firstOrNull { it.id == srcId }?.protocol in setOf("M3U", "STALKER"))
    }
        .combine(hideAdult.filterNotNull()) { key, hide -> key to hide }
        .distinctUntilChanged()
        .flatMapLatest { (key, hide) ->
            // Unwraps as ((selection, generation), tree) and hide, innermost pair last.
            val (location, tree) = key
            val (selected, generation) = location
            // Seasons load only for a selected series of such a source; otherwise empty paging
            // data is emitted.
            if (selected == null || !tree) flowOf(PagingData.empty()) else repository.seasons(generation, selected.row.id, hide)
        }
        .cachedIn(viewModelScope)

    /**
     * Episodes of the chosen season. isM3u is passed to the repository as its natural flag.
     */
    val episodes: Flow<PagingData<ContentEntity>> = combine(
        episodeLocation,
        combine(selectedSeason, selectedSeasonKey) { season, key -> Pair(season, key) },
        sources,
    ) { location, pair, list ->
        val (openedSeries, _) = location
        // Before sources loads, isM3u is false. The -1 guard below then does not apply, and
        // episodes are requested with season -1.
        val isM3u = list.firstOrNull { it.id == openedSeries?.row?.sourceId }
            ?.protocol == "M3U"
        Triple(location, pair, isM3u)
    }
        .combine(hideAdult.filterNotNull()) { key, hide -> Pair(key, hide) }
        .distinctUntilChanged()
        .flatMapLatest { (key, hide) ->
            val (location, seasonAndKey, natural) = key
            val (selected, generation) = location
            val (season, seasonKey) = seasonAndKey
            // A season of -1 means none is chosen yet; an M3U series then shows no episodes,
            // other series ask for all of them.
            if (selected == null || natural && season == -1) {
                flowOf(PagingData.empty())
            } else {
                repository.episodes(generation, selected.row.id, season = season, natural = natural, seasonKey = seasonKey, hideAdult = hide)
            }
        }
        .cachedIn(viewModelScope)

    /**
     * Replaced as a whole by play, playReplay and closePlayback. Every asynchronous step compares
     * its trace id with this state before publishing.
     */
    val playback = MutableStateFlow<PlaybackState?>(null)
    /**
     * Filters of the player's channel list. play() clears them only when the new row comes from
     * another source.
     */
    val playerChannelCategory = MutableStateFlow("")
    val playerChannelQuery = MutableStateFlow("")

    /**
     * Follows the source of the row being played, not the browse selection. The player's channel
     * list therefore stays on the played source even while browsing elsewhere.
     */
    private val playerLiveFeed: StateFlow<FeedEntity?> = playback
        // A null state, row or sourceId gives an empty string instead of being skipped.
        .map { it?.row?.sourceId.orEmpty() }
        .distinctUntilChanged()
        .flatMapLatest { source ->
            // A blank source emits null; otherwise each list of feeds maps to its first
            // LIVE-module feed (case-sensitive), or null when there is none.
            if (source.isBlank()) flowOf(null) else repository.feeds(source).map { list -> list.firstOrNull { it.module == "LIVE" } }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Unlike categories, a blank generation still goes to the repository here.
     */
    val playerChannelCategories: Flow<PagingData<CategoryEntity>> = combine(
        playerLiveFeed,
        hideAdult.filterNotNull(),
    ) { feed, hide ->
        // Pairs the feed's generation (empty when there is no feed) with the hide flag.
        (feed?.generation ?: "") to hide
    }
        .distinctUntilChanged()
        .flatMapLatest { (generation, hide) -> repository.categories(generation, hide) }
        .cachedIn(viewModelScope)

    /**
     * Only the query is debounced, by 250 ms. Typing restarts paging after a pause, while changes
     * to the category or hide flag apply at once.
     */
    val playerChannels: Flow<PagingData<ContentEntity>> = combine(
        playerLiveFeed,
        playerChannelCategory,
        playerChannelQuery.debounce(250),
        hideAdult.filterNotNull(),
    ) { feed, category, query, hide ->
        // Feed generation (empty when there is no feed), the category and the trimmed query, plus
        // the hide flag.
        Triple(feed?.generation ?: "", category, query.trim()) to hide
    }
        .distinctUntilChanged()
        .flatMapLatest { (key, hide) ->
            // Only a blank generation short-circuits; blank category or query values still go to
            // the repository.
            val (generation, category, query) = key
            if (generation.isBlank()) flowOf(PagingData.empty()) else repository.contents(generation, category, query, hide)
        }
        .cachedIn(viewModelScope)

    /**
     * Load records per trace id. play and playReplay add an entry, which is removed when its trace
     * leaves playbackTraces.
     */
    private val playbackLoads: MutableMap<String, PlaybackLoads> = LinkedHashMap()

    /**
     * Source id and trace of the latest 12 playback starts, oldest first. playbackReport reads
     * from it.
     */
    private val playbackTraces = ArrayDeque<Pair<String, PlaybackTrace>>()

    /**
     * Programmes for the player's row. play clears it and playReplay seeds it with the replayed
     * programme. Background guide and archive loads merge into it only while their trace is still
     * current.
     */
    val guide = MutableStateFlow<List<ProgrammeEntity>>(emptyList())
    /**
     * Whether the current mini-EPG feed has a generation. When it is false, observeNowPlaying asks
     * the repository whether the source has EPG before querying.
     */
    internal val epgAvailable = MutableStateFlow(false)
    /**
     * Current programme per row id for list cells. Filled by observeNowPlaying and emptied on feed
     * change, source change, EPG refresh or restore.
     */
    internal val nowPlaying = MutableStateFlow<Map<String, ProgrammeEntity>>(emptyMap())
    val nowPlayingRows: StateFlow<Map<String, ProgrammeEntity>> = nowPlaying.asStateFlow()
    internal val upNext = MutableStateFlow<Map<String, ProgrammeEntity>>(emptyMap())
    val upNextRows: StateFlow<Map<String, ProgrammeEntity>> = upNext.asStateFlow()

    // Per-row lookups read the current value at call time.
    val nowPlayingCell: (ContentEntity) -> ProgrammeEntity? = { row -> nowPlaying.value[row.id] }
    val upNextCell: (ContentEntity) -> ProgrammeEntity? = { row -> upNext.value[row.id] }

    /**
     * Row ids already asked for, in insertion order so first() is the oldest. observeNowPlaying
     * caps the set at 192.
     */
    internal val miniEpgRequested = LinkedHashSet<String>()
    /**
     * Source and generation the mini-EPG maps belong to. observeNowPlaying captures both at launch
     * and drops results if either has changed.
     */
    private var miniEpgSource: String = ""
    private var miniEpgGeneration: String = ""

    /**
     * Cached favourite flag per row id. A missing key means the row is not resolved yet, and
     * isFavouriteCell reads that as false.
     */
    private val favouriteRows = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val isFavouriteCell: (ContentEntity) -> Boolean = { row -> favouriteRows.value[row.id] == true }

    /**
     * One-shot message text, cleared by clearMessage.
     */
    val message = MutableStateFlow<String?>(null)

    /**
     * pendingXtreamConfirmation is this same flow object, not a copy, so writes through either
     * name are shared.
     */
    private val confirmingXtream = MutableStateFlow<Pair<String, SourceConfig>?>(null)
    val pendingXtreamConfirmation: MutableStateFlow<Pair<String, SourceConfig>?> = confirmingXtream
    /**
     * Source ids confirmed for Xtream. confirmXtreamSuggestion, refreshAfterXtreamConfirmation and
     * the decision collector add to it.
     */
    internal val confirmedXtream = MutableStateFlow<Set<String>>(emptySet())
    /**
     * The last gate verdict as source and label. The gate in init always writes the label
     * automatico.
     */
    val xtreamDialogOutcome = MutableStateFlow<Pair<String, String>?>(null)

    init {
        // Every Xtream confirmation is answered automatically, without asking the user.
        repository.setXtreamConfirmationGate { source, _ ->
            xtreamDialogOutcome.value = source to "automatico"
            repository.reportXtreamDialogVerdict("automatico")
            true
        }
        // Applies the answers posted by confirmXtreamSuggestion and dismissXtreamSuggestion.
        // Because xtreamDecision is a StateFlow, answering twice with the same pair is seen only
        // once.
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
     * Eagerly shared, so the selected source's status is tracked as soon as the view model exists.
     * The value is null when that source has no entry.
     */
    val syncStatus: StateFlow<SyncStatus?> = combine(
        selection,
        repository.statuses,
    ) { selected, states ->
        // Looks up the sync status of the currently selected source.
        states[selected.source]
    }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val requestedSources: StateFlow<Set<String>> = repository.requestedSources

    /**
     * Built on first access with this view model's selection, hide flag and scope, so it lives
     * exactly as long as the view model.
     */
    val tvHomeCatalog: TvHomeCatalog by lazy {
        TvHomeCatalog(repository, selection, hideAdult, requestedSources, viewModelScope)
    }

    private val homeSource: Flow<String> = selection
        // Each selection is forwarded as its source, repeats included.
        .map { it.source }
        .distinctUntilChanged()

    /**
     * Holds up to 24 recent LIVE, MOVIE and SERIES rows of the selected source. They are queried
     * again each time that source's activity version emits.
     */
    val homeRecents: StateFlow<HomeRows> = combine(
        homeSource,
        hideAdult.filterNotNull(),
    ) { source, hide -> HomeQuery(source, hide) }
        .distinctUntilChanged()
        .flatMapLatest { query ->
            // A blank source emits three empty lists; transformLatest cancels the running query
            // whenever the activity version emits again, and every version queries again.
            if (query.source.isBlank()) {
                flowOf(HomeRows(emptyList(), emptyList(), emptyList()))
            } else {
                repository.activityVersion(query.source)
                    // Maps each upstream number to a set of empty home rows; the rows are always
                    // empty, whatever value arrived.
                    .map { HomeRows(emptyList(), emptyList(), emptyList()) }
                    // The incoming rows are ignored; every version queries again.
                    .transformLatest {
                        emit(
                            HomeRows(
                                repository.recentByKind(
                                    query.source, "LIVE", 24, query.hide,
                                ),
                                repository.recentByKind(
                                    query.source, "MOVIE", 24, query.hide,
                                ),
                                repository.recentByKind(
                                    query.source, "SERIES", 24, query.hide,
                                ),
                            ),
                        )
                    }
            }
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            HomeRows(emptyList(), emptyList(), emptyList()),
        )

    /**
     * Verification label per source. verifySourcesInSettings and checkServer write it, and a
     * source's entry is dropped on cancellation, edit, delete or restore.
     */
    val serverState = MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * Start time of the last probe per source, in monotonic milliseconds from nanoTime. Used for
     * the two-minute throttle.
     */
    private val serverProbeAt = ConcurrentHashMap<String, Long>()
    /**
     * The running probe job per source. Its completion handler removes the entry only while it
     * still maps to that same job.
     */
    private val serverProbeJobs = ConcurrentHashMap<String, Job>()
    /**
     * At most two probes do their checks at once; the others suspend in withPermit until a permit
     * is free.
     */
    private val serverProbeGate = Semaphore(2)
    /**
     * The latest report per source, stored as its start time in epoch milliseconds together with
     * the text. serverReport filters it by a cutoff.
     */
    internal val serverReports = ConcurrentHashMap<String, Pair<Long, String>>()

    val allSourceAttempts: StateFlow<List<SyncAttemptEntity>> = repository.attemptsAcrossSources()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val allSyncStatuses: StateFlow<Map<String, SyncStatus>> = repository.statuses

    /**
     * backgroundSync is a getter over repository.backgroundSync, so this works even though the
     * getter is declared further down.
     */
    val backgroundSyncFailures: StateFlow<Map<String, String>> = backgroundSync.failures

    /**
     * Starts as true until the preference emits.
     */
    val resumeEnabled: StateFlow<Boolean> = preferences.resumePlayback
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)

    init {
        // Restores the last used source once it is among the known sources.
        viewModelScope.launch {
            // Runs again whenever sources or the saved id change. The saved id counts only once it
            // matches a known source, and it is applied only while no source is selected, so it
            // never overrides a choice already made.
            combine(sources, preferences.lastSource) { list, saved ->
                list.firstOrNull { it.id == saved }?.id
            }.collect { restored ->
                if (restored != null && selection.value.source.isBlank()) {
                    selection.value = selection.value.copy(source = restored)
                }
            }
        }
    }

    /**
     * Set by selectSource when moving away from an earlier source. finishSwitching resets it.
     */
    val switching = MutableStateFlow(false)

    /**
     * Replay support is queried once per source change, with a single suspend call emitting one
     * value.
     */
    val replaySupport: StateFlow<Boolean> = selection
        // Every selection becomes its source string; nothing is filtered here.
        .map { it.source }
        .distinctUntilChanged()
        .flatMapLatest { source ->
            if (source.isBlank()) flowOf(false) else flow { emit(repository.replaySupport(source)) }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    val defaultEpgUrl: StateFlow<String> =
        preferences.defaultEpgUrl.stateIn(viewModelScope, SharingStarted.Eagerly, "")

    /**
     * Set when a server check fails with reason IN_USE. Cleared on a successful check, on source
     * change, on restore and by clearListInUse.
     */
    val listInUse = MutableStateFlow(false)

    /**
     * Loads for the open detail. openDetail replaces this job and closeDetail cancels it.
     */
    private var relatedJob: Job? = null

    /**
     * Only one player archive-day load runs at a time; a newer request cancels the older one.
     */
    private var playerArchiveJob: Job? = null
    /**
     * Set and cleared by the backup restore on the main dispatcher. While it is set, selectSource,
     * scheduleSync and both server-check paths return early.
     */
    private var restoringBackupV2 = false

    private val backgroundSync: SourceSyncRunner
        get() = repository.backgroundSync
    /**
     * One selected-source check at a time, launched by checkServer. serverCheckSource records
     * which source the latest check is for.
     */
    private var serverCheckJob: Job? = null
    /** Origem da verificação pedida mais recentemente. */
    private var serverCheckSource: String? = null
    /**
     * Resolves the request for the current playback. Cancelled whenever playback is replaced or
     * closed.
     */
    private var playbackJob: Job? = null
    /**
     * The series tree import started by open(). closeSeries, cancelRefresh and cancelSourceWork
     * for that series' source cancel it.
     */
    private var episodeJob: Job? = null
    // Pending progress save; joined before a VOD position is read back.
    private var progressJob: Job? = null
    private var seriesCategoryJob: Job? = null

    /**
     * Returns one shared state per source, id and generation, so rows showing the same item reuse
     * one load. Lookup and insertion happen under one lock, so two calls for a key never start two
     * loads.
     */
    fun artworkState(row: ContentEntity): MutableStateFlow<Bitmap?> {
        // For example, source s1, id 42 and generation g7 give the key s1:42:g7.
        val key = "${row.sourceId}:${row.id}:${row.generation}"
        return synchronized(artworkRequests) {
            artworkRequests.getOrPut(key) {
                val state = MutableStateFlow<Bitmap?>(null)
                if (artwork != null) viewModelScope.launch {
                    try {
                        val request = repository.artworkRequest(row)
                        // A null request is counted as a missing URL and is not retried.
                        if (request == null) artwork.noteMissingUrl() else
                            // Two load attempts, with a short pause after the first failed one.
                            repeat(2) { attempt ->
                                artwork.load(request)?.let { state.value = it; return@launch }
                                if (attempt == 0) delay(1_800)
                            }
                    } catch (cancelled: CancellationException) {
                        // Cancellation is rethrown, so shutting down the scope is not counted as
                        // an invalid URL.
                        throw cancelled
                    } catch (e: Exception) {
                        // Any other exception, from building the request or from a load, is
                        // counted as an invalid URL. Null results from load are not counted.
                        artwork.noteInvalidUrl()
                    }
                }
                state
            }
        }
    }

    // Read-only view of the same deduplicated request flow as artworkState().
    fun artworkRowState(row: ContentEntity): StateFlow<Bitmap?> = artworkState(row).asStateFlow()

    /**
     * Without an artwork store, a fixed message is returned instead of counters.
     */
    fun artworkCounters(): String = artwork?.honestCounters ?: "sem carregamento de imagens nesta sessão"

    fun openSettings(section: SettingsSection) {
        settingsSection.value = section
        navigate(Destination.SETTINGS)
    }

    /**
     * Called whenever playback starts, changes or closes, so the old trace's archive keys are
     * dropped and cannot block new requests.
     */
    private fun resetPlayerArchiveRequests() {
        playerArchiveJob?.cancel()
        playerArchiveJob = null
        playerArchiveRequested.clear()
    }

    /**
     * Merges one archived day, today or up to two days back, into the player guide of the row now
     * playing. Non-live rows, other rows and offsets outside -2..0 are ignored.
     */
    fun loadPlayerArchivedGuideDay(channel: ContentEntity, offset: Int) {
        if (offset !in -2..0 || channel.kind != "LIVE") return
        val current = playback.value ?: return
        // Source, id and generation must all match, so the same channel from a newer catalog
        // generation does not count as the current row.
        if (current.row.sourceId != channel.sourceId || current.row.id != channel.id || current.row.generation != channel.generation) return
        val traceId = current.trace.id
        // An offset of -1 asks for yesterday's local date.
        val day = LocalDate.now().plusDays(offset.toLong())
        // One archive request per playback trace and day.
        val key = "$traceId:$day"
        if (!playerArchiveRequested.add(key)) return
        // Cancelling the previous job runs its CancellationException branch, which frees that
        // day's key so it can be asked for again.
        playerArchiveJob?.cancel()
        playerArchiveJob = viewModelScope.launch {
            try {
                val rows = repository.archivedGuideDay(channel, day)
                // Only merge when the same playback is still active.
                if (playback.value?.trace?.id == traceId && rows.isNotEmpty()) {
                    guide.value = mergePlayerGuideRows(guide.value, rows)
                }
            } catch (cancelled: CancellationException) {
                playerArchiveRequested.remove(key)
                throw cancelled
            } catch (e: Exception) {
                playerArchiveRequested.remove(key)
            }
        }
    }

    /**
     * Records the focused programme and asks for the channel's window. loadGuideWindow skips the
     * load when that window is already stored or loading.
     */
    fun onGuideCellFocused(channel: ContentEntity, programme: ProgrammeEntity?) {
        guideFocusedProgramme.value = programme
        loadGuideWindow(channel)
    }

    /**
     * Decides by time. With the clock at 10:00, a 08:00–09:00 programme has ended and goes to
     * replay, 11:00–12:00 has not started and only gets a message, and 09:30–10:30 plays the
     * channel live. A null programme just loads the window.
     */
    fun onGuideCellSelected(channel: ContentEntity, programme: ProgrammeEntity?) {
        if (programme == null) { loadGuideWindow(channel); return }
        val current = System.currentTimeMillis()
        when {
            // A programme ending exactly now already counts as finished.
            programme.endsAt <= current -> viewModelScope.launch {
                // Replay support is a suspend call, so this check runs in a coroutine and its
                // message can appear after the selection.
                if (isGuideArchiveCandidate(programme, current, replayAvailableFor(channel))) playReplay(channel, programme)
                else message.value = "Replay indisponível para este programa."
            }
            programme.startsAt > current -> message.value = "Este programa ainda não começou."
            else -> play(channel)
        }
    }

    /** Loads one visible EPG window. */
    fun loadGuideWindow(channel: ContentEntity) {
        val key = "${channel.sourceId}:${channel.id}:${channel.generation}"
        // Skips a window that is already stored or whose key is already in guideLoading.
        if (key in guideProgrammesByChannel.value || !guideLoading.add(key)) return
        viewModelScope.launch {
            try {
                val loaded = repository.guide(channel)
                // Drops the result if the selection moved to another source while it loaded, so
                // the map is not filled for a source no longer shown.
                if (selection.value.source != channel.sourceId) return@launch
                // Merges with rows already stored under the key, such as archived days. distinctBy
                // keeps the first row per start time, so the freshly loaded row wins, and the
                // result is then sorted by start.
                guideProgrammesByChannel.value = guideProgrammesByChannel.value +
                    (key to (loaded + guideProgrammesByChannel.value[key].orEmpty()).distinctBy { it.startsAt }.sortedBy { it.startsAt })
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
            } finally {
                // Runs on success, failure and cancellation, so the next focus can try a failed
                // window again.
                guideLoading.remove(key)
            }
        }
    }

    /** Loads the recorded guide for one of the last seven days; a loaded day is not requested again. */
    fun loadArchivedGuideDay(channel: ContentEntity, offset: Int) {
        // Only live rows and offsets from 0 to -6 are accepted; for example, -6 means six days
        // before today.
        if (offset > 0 || offset < -6 || channel.kind != "LIVE") return
        val day = LocalDate.now().plusDays(offset.toLong())
        val key = "${channel.sourceId}:${channel.id}:${channel.generation}"
        val archiveKey = "$key:$day"
        if (!guideArchiveRequested.add(archiveKey)) return
        viewModelScope.launch {
            try {
                val archived = repository.archivedGuideDay(channel, day)
                // An empty day is not merged, but its key stays in guideArchiveRequested, so that
                // day is not requested again.
                if (selection.value.source != channel.sourceId || archived.isEmpty()) return@launch
                // Stored rows come first here, so for a shared start time the programme already
                // present wins over the archived one.
                guideProgrammesByChannel.value = guideProgrammesByChannel.value + (
                    key to (guideProgrammesByChannel.value[key].orEmpty() + archived)
                        .distinctBy { it.startsAt }
                        .sortedBy { it.startsAt }
                    )
            } catch (failure: CancellationException) {
                guideArchiveRequested.remove(archiveKey)
                throw failure
            } catch (_: Exception) {
                guideArchiveRequested.remove(archiveKey)
            }
        }
    }

    /** Returns only the EPG window bound to the row's current source and id generation. */
    fun guideRow(
        channel: ContentEntity,
        programmes: Map<String, List<ProgrammeEntity>>,
    ): List<ProgrammeEntity> {
        // Uses the same key format as loadGuideWindow, so a row with a newer generation gets an
        // empty list until its own window loads.
        val key = "${channel.sourceId}:${channel.id}:${channel.generation}"
        return programmes[key].orEmpty()
    }

    /**
     * Also clears the in-flight and archive markers, so every window and day can be requested
     * again. Loads already running still write their results if the source is unchanged.
     */
    fun clearGuideWindows() {
        guideLoading.clear()
        guideArchiveRequested.clear()
        guideProgrammesByChannel.value = emptyMap()
        guideFocusedProgramme.value = null
    }

    /** Live rows start playback; other rows open the detail view. */
    fun openDetail(row: ContentEntity) {
        if (row.kind == "LIVE") {
            play(row)
            return
        }
        detail.value = DetailSelection(row, row.generation)
        detailRelated.value = emptyList()
        detailMetadata.value = ""
        val key = "${row.sourceId}:${row.generation}:${row.id}"
        // The row's own description wins; only a blank one falls back to the cached synopsis.
        detailSynopsis.value = row.description.ifBlank { synopsisCache[key] ?: "" }
        // The flag is set only for movies with no text to show, the same condition that starts the
        // synopsis fetch below.
        detailSynopsisLoading.value = row.kind == "MOVIE" && detailSynopsis.value.isBlank()
        // Cancelling the previous job also cancels its child, so an earlier row's loads cannot
        // finish into this detail.
        relatedJob?.cancel()
        relatedJob = viewModelScope.launch {
            // The related rows and category name load in a child coroutine, in parallel with the
            // synopsis fetch in the parent.
            launch {
                try {
                    val related = repository.relatedInCategory(row, limit = 12)
                    val category = repository.categoryName(row.generation, row.categoryId)
                    // Only the row id is compared before publishing.
                    if (detail.value?.row?.id == row.id) {
                        detailRelated.value = related
                        detailMetadata.value = category
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Exception) {
                    // Failures leave the related rows and category unchanged.
                }
            }
            if (row.kind == "MOVIE" && detailSynopsis.value.isBlank()) {
                try {
                    val synopsis = repository.movieSynopsis(row)
                    if (synopsis.isNotBlank()) {
                        // Only a non-blank synopsis is cached, so an empty answer is fetched again
                        // next time.
                        synopsisCache[key] = synopsis
                        if (detail.value?.row?.id == row.id) detailSynopsis.value = synopsis
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Exception) {
                    // The synopsis lookup is best effort; failures are ignored.
                } finally {
                    // finally also runs on cancellation. The flag is cleared unless another row
                    // has been opened since, and that row's own job then owns the flag.
                    if (detail.value?.row?.id == row.id) detailSynopsisLoading.value = false
                }
            }
        }
    }

    /**
     * Cancels the detail loads and resets every detail field to empty.
     */
    fun closeDetail() {
        relatedJob?.cancel()
        detail.value = null
        detailRelated.value = emptyList()
        detailMetadata.value = ""
        detailSynopsis.value = ""
        detailSynopsisLoading.value = false
    }

    fun selectSeason(season: Int, key: String = "") {
        selectedSeasonKey.value = key
        selectedSeason.value = season
    }

    /** Records a load start (no duration) or completion for the current playback trace only. */
    fun playbackLoad(id: String, manifest: Boolean, millis: Long? = null, bytes: Long = 0L) {
        if (playback.value?.trace?.id != id) return
        // Records exist only for traces still among the latest 12.
        val loads = playbackLoads[id] ?: return
        if (millis == null) {
            loads.started(manifest)
        } else {
            loads.completed(manifest, millis, bytes)
        }
    }

    /**
     * Freezes the current trace's load record; calls with a stale trace id are ignored.
     */
    fun playbackFrame(id: String) {
        if (playback.value?.trace?.id == id) {
            playbackLoads[id]?.freeze()
        }
    }

    /**
     * Joins up to three of the newest traces of the source started after the cutoff, each followed
     * by its load report, with a blank line between entries. For example, with five matching
     * traces only the last three are used.
     */
    fun playbackReport(source: String, cutoff: Long): String =
        playbackTraces.filter { it.first == source && it.second.startedAt > cutoff }
            .takeLast(3)
            .joinToString("\n\n") {
                "${it.second.report()}\n${playbackLoads[it.second.id]?.report().orEmpty()}"
            }

    /**
     * Does nothing for the same source and generation. Otherwise it resets the mini-EPG so cells
     * ask again under the new feed, and a blank generation marks EPG as unavailable.
     */
    fun onEpgFeedChanged(source: String, generation: String) {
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
        // Each row id is asked for once per feed; add() returning false means it was already
        // requested.
        if (!miniEpgRequested.add(row.id)) return
        // Keeps the request set bounded, dropping the oldest row's programmes.
        if (miniEpgRequested.size > 192) {
            // The set keeps insertion order, so first() is the oldest request; adding the 193rd id
            // removes it and its programmes.
            val oldest = miniEpgRequested.first()
            miniEpgRequested.remove(oldest)
            nowPlaying.value = nowPlaying.value - oldest
            upNext.value = upNext.value - oldest
        }
        // Captured before launching, so the check after the suspending calls can tell whether the
        // feed changed meanwhile.
        val generation = miniEpgGeneration
        val source = row.sourceId
        viewModelScope.launch {
            try {
                // If the feed has no generation and the source has no EPG, the coroutine stops and
                // the row stays in the requested set, so it is not asked for again.
                if (!epgAvailable.value && !repository.hasEpg(source)) return@launch
                val now = repository.currentProgramme(row)
                val next = repository.nextProgramme(row)
                if (source != miniEpgSource || generation != miniEpgGeneration) return@launch
                if (now != null) nowPlaying.value = nowPlaying.value + (row.id to now)
                if (next != null) upNext.value = upNext.value + (row.id to next)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failed: Exception) {
                // Only failures remove the id, making it eligible for another request.
                miniEpgRequested.remove(row.id)
            }
        }
    }

    /**
     * Asks the repository once per row id. If two calls race before the first answer, the re-check
     * below keeps the first stored result.
     */
    fun observeFavourite(row: ContentEntity) {
        if (row.sourceId.isBlank()) return
        if (favouriteRows.value.containsKey(row.id)) return
        viewModelScope.launch {
            try {
                val favourite = repository.isFavourite(row)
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

    /**
     * Updates confirmedXtream and clears the pending confirmation directly, then posts the
     * decision, which the init collector applies again.
     */
    fun confirmXtreamSuggestion(source: String) {
        confirmedXtream.value = confirmedXtream.value + source
        confirmingXtream.value = null
        xtreamDecision.value = source to true
    }

    fun dismissXtreamSuggestion(source: String) {
        confirmingXtream.value = null
        xtreamDecision.value = source to false
    }

    /**
     * Probes up to 25 distinct ids, skipping blank ids, ids with a running probe and ids probed
     * less than two minutes ago. An id probed 90 s ago gives now - last = 90 000, which lies in 0
     * until 120 000, so it is skipped; a negative difference lies outside the range and does not
     * skip.
     */
    fun verifySourcesInSettings(ids: List<String>) {
        if (restoringBackupV2) return
        val now = System.nanoTime() / 1_000_000L
        ids.distinct().take(25).forEach { id ->
            if (id.isBlank()) return@forEach
            if (serverProbeJobs[id]?.isActive == true) return@forEach
            // Skip sources probed within the last two minutes.
            val last = serverProbeAt[id]
            if (last != null && now - last in 0 until 120_000) return@forEach
            // Stamped before the job starts, so an immediate second call is throttled even while
            // this probe waits for a permit.
            serverProbeAt[id] = now
            // Probes run on the IO dispatcher. serverState.update is atomic, so parallel probes
            // each add their own entry without overwriting one another.
            val job = viewModelScope.launch(Dispatchers.IO) {
                serverProbeGate.withPermit {
                    fun setState(ok: Boolean, error: String) { serverState.update { it + (id to serverVerificationLabel(ok, false, error)) } }
                    serverState.update { it + (id to "A verificar servidor") }
                    val metrics = TransferMetrics()
                    val stalkerMetrics = StalkerMetrics()
                    val startedMs = System.currentTimeMillis()
                    val startedNs = System.nanoTime()
                    var detail = ""
                    var outcome = "AVAILABLE"
                    // Computes the elapsed time from nanoTime. It is called from finally, so
                    // failed, timed-out and cancelled probes are all reported.
                    fun report() {
                        val duration = (System.nanoTime() - startedNs) / 1_000_000
                        serverReports[id] = startedMs to
                            "Verificação de servidor · " + java.time.Instant.ofEpochMilli(startedMs) +
                            " | estado=$outcome | duração=${duration}ms | HTTP=${metrics.httpCode} | pedidos=${metrics.httpRequests} | sem actualização de catálogo. $detail"
                    }
                    try {
                        // After 12 s, withTimeout throws TimeoutCancellationException. It is
                        // caught before the general CancellationException branch, so a timeout
                        // counts as a failure, not a cancellation.
                        withTimeout(12_000) {
                            // Exceptions from verifyServer are not caught here and reach the catches
                            // below.
                            repository.verifyServer(id, metrics, stalkerMetrics)
                        }
                        serverState.update { it + (id to serverVerificationLabel(true, false)) }
                    } catch (error: TimeoutCancellationException) {
                        detail = "Tempo limite excedido."
                        outcome = "FAILED"
                        setState(false, detail)
                    } catch (error: CancellationException) {
                        outcome = "CANCELLED"
                        // A cancelled probe removes its entry instead of leaving the in-progress
                        // label behind.
                        serverState.update { it - id }
                        throw error
                    } catch (error: Exception) {
                        outcome = "FAILED"
                        detail = CatalogRepository.safeError(error)
                        setState(false, detail)
                    } finally {
                        report()
                    }
                }
            }
            // The entry is stored after launch, and the handler removes it only if it still maps
            // to this job, so a newer probe's entry survives.
            serverProbeJobs[id] = job
            job.invokeOnCompletion { serverProbeJobs.remove(id, job) }
        }
    }

    /**
     * Returns an empty string when there is no report or the report started at or before the
     * cutoff.
     */
    fun serverReport(source: String, cutoff: Long): String =
        serverReports[source]?.takeIf { it.first > cutoff }?.second ?: ""

    fun finishSwitching() {
        switching.value = false
    }

    // Troca de fonte: apaga o estado da grelha da fonte anterior e marca a troca
    // em curso quando já havia uma fonte selecionada.
    fun selectSource(source: String) {
        if (restoringBackupV2) return
        // Selecting the current source again does nothing, so none of the resets below run.
        if (selection.value.source == source) return
        switching.value = selection.value.source.isNotBlank()   // só há troca se já havia fonte
        listInUse.value = false
        closeSeries()                // série de uma fonte não atravessa para a outra
        closeDetail()                // detalhe aberto não atravessa para a fonte nova
        // Category and query are cleared; the destination is kept.
        selection.value = selection.value.copy(source = source, category = "", query = "")
        nowPlaying.value = emptyMap()
        upNext.value = emptyMap()
        epgAvailable.value = false
        miniEpgRequested.clear()
        miniEpgSource = ""
        miniEpgGeneration = ""
        // Esvazia já para não herdar a fonte anterior enquanto a preferência é gravada.
        favouriteRows.value = emptyMap()
        viewModelScope.launch {
            serverCheckJob?.cancel()           // cancela a verificação da fonte anterior
            preferences.selectSource(source)
            // O select assíncrono pode voltar depois de outra fonte ser escolhida;
            // nesse caso não verifica o servidor da fonte já obsoleta.
            if (selection.value.source != source) return@launch
            checkServer(source)
        }
    }

    /**
     * Verifica a origem em segundo plano, cancelando a verificação anterior, e regista o estado
     * resultante e um relatório técnico por origem.
     */
    private fun checkServer(source: String) {
        if (restoringBackupV2) return
        // The probe time is stamped here so verifySourcesInSettings skips this source for two
        // minutes.
        serverProbeAt[source] = System.nanoTime() / 1_000_000L
        serverCheckJob?.cancel()
        // Set before the new job starts. When the cancelled old job's finally runs, it removes its
        // state only if the latest check is for a different source, so a recheck of the same
        // source keeps its in-progress label.
        serverCheckSource = source
        serverCheckJob = viewModelScope.launch {
            serverState.value = serverState.value + (source to "A verificar servidor")
            val checkedAtMillis = System.currentTimeMillis()
            val startedAtNanos = System.nanoTime()
            val metrics = TransferMetrics()
            val portalMetrics = StalkerMetrics()
            var testResult = "AVAILABLE"
            var testError = ""
            var hasLocalCatalogOnFailure = false
            var testFailure: ProviderFailure? = null
            try {
                try {
                    repository.verifyServer(source, metrics, portalMetrics)
                    listInUse.value = false
                    serverState.value = serverState.value + (source to serverVerificationLabel(true, false))
                } catch (error: CancellationException) {
                    testResult = "CANCELLED"
                    throw error
                } catch (error: Exception) {
                    testResult = "FAILED"
                    testError = CatalogRepository.safeError(error)
                    testFailure = error as? ProviderFailure
                    // listInUse becomes true only for a ProviderFailure with reason IN_USE; any
                    // other failure clears it.
                    listInUse.value = testFailure?.reason == ProviderFailure.Reason.IN_USE
                    // Whether a catalog is already stored selects the failure label. If that
                    // lookup itself fails, it counts as having no catalog.
                    hasLocalCatalogOnFailure = try {
                        !repository.needsFirstImport(source)
                    } catch (checkError: CancellationException) {
                        throw checkError
                    } catch (checkError: Exception) {
                        false
                    }
                    serverState.value = serverState.value + (
                            source to serverVerificationLabel(
                                false,
                                hasLocalCatalogOnFailure,
                                testError
                            )
                        )
                }
            } finally {
                // Se foi cancelada sem nova verificação desta origem, o estado de verificação é retirado.
                if (!isActive && serverCheckSource != source) serverState.value = serverState.value - source
                // O relatório é gravado em qualquer desfecho, incluindo cancelamento ou erro inesperado.
                val profileShapeText = safeProfileShapeText(portalMetrics.firstIncompatibility)
                val checkedDurationMs = ((System.nanoTime() - startedAtNanos) / 1_000_000L)
                // Each source keeps only its latest report, stored with its start time so
                // serverReport can filter by cutoff. The network fields come from the metrics that
                // verifyServer filled in.
                serverReports[source] = checkedAtMillis to buildString {
                    append("Verificação de servidor · ")
                    append(Instant.ofEpochMilli(checkedAtMillis))
                    append(" | estado=")
                    append(testResult)
                    append(" | duração=")
                    append(checkedDurationMs)
                    append("ms | HTTP=")
                    append(metrics.httpCode)
                    append(" | pedidos=")
                    append(metrics.httpRequests)
                    append(" | rede=")
                    append(metrics.phase)
                    append(" | DNS=")
                    append(metrics.dnsMs)
                    append("ms | TCP=")
                    append(metrics.tcpMs)
                    append("ms | TLS=")
                    append(metrics.tlsMs)
                    append("ms | sem actualização de catálogo. ")
                    append(testError)
                    append(profileShapeText)
                }
            }
        }
    }

    /**
     * Schedules list refreshes for two sources one after the other, each with retryUnsupported,
     * through the same guards as scheduleSync.
     */
    fun scheduleTwoIsolatedRefreshesForTest(first: String, second: String) {
        scheduleSync(first, retryUnsupported = true, lists = true)
        scheduleSync(second, retryUnsupported = true, lists = true)
    }

    /**
     * Changing destination closes the series and detail and resets category and query, keeping the
     * source.
     */
    fun navigate(destination: Destination) {
        closeSeries(); closeDetail()
        selection.value = selection.value.copy(destination = destination, category = "", query = "")
    }

    fun selectCategory(id: String) {
        if (selection.value.category == id) return
        selection.value = selection.value.copy(category = id)
    }

    fun ensureCategory(generation: String, first: String) {
        // The selection is captured before the suspending check, so the fallback is skipped if the
        // user has moved on meanwhile.
        val current = selection.value
        viewModelScope.launch {
            // An empty category skips the repository and falls straight back to the first one.
            val stillExists = current.category.isNotEmpty() && repository.categoryExists(generation, current.category)
            if (stillExists) return@launch
            // Empty or missing category: fall back to the first one,
            // but only while the selection is still the one that was checked.
            if (selection.value == current) selectCategory(first)
        }
    }

    /**
     * The source is read before launching, so the diagnostics cleared are those of the source
     * selected at the call. An IllegalStateException gets its own message; any other failure shows
     * the repository's safe error text.
     */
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
     * Empties the mini-EPG maps and the request set before scheduling an EPG sync of the selected
     * source, so cells ask again once new data exists.
     */
    fun refreshEpg() { nowPlaying.value = emptyMap(); upNext.value = emptyMap(); epgAvailable.value = false; miniEpgRequested.clear(); scheduleSync(selection.value.source, epg = true) }

    /**
     * Ignored during a restore or for a blank id; otherwise the flags are handed to
     * backgroundSync.
     */
    private fun scheduleSync(sourceId: String, epg: Boolean = false, retryUnsupported: Boolean = false, lists: Boolean = false) {
        if (restoringBackupV2 || sourceId.isBlank()) return
        // Only a sync of the selected source cancels its pending server check.
        if (selection.value.source == sourceId) serverCheckJob?.cancel()
        backgroundSync.schedule(sourceId, epg, lists, retryUnsupported)
    }

    /**
     * Any failure other than cancellation counts as no replay.
     */
    suspend fun replayAvailableFor(row: ContentEntity?): Boolean =
        try {
            repository.replaySupport(row)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            false
        }

    /**
     * Accepts only a live channel and a programme that has ended and has a positive length. For
     * example, startsAt 1000 with endsAt 1000 is rejected because the window is empty.
     */
    fun playReplay(channel: ContentEntity, programme: ProgrammeEntity) {
        val now = System.currentTimeMillis()
        if (channel.kind != "LIVE" || programme.endsAt > now || programme.endsAt <= programme.startsAt) {
            message.value = "A janela deste programa não está disponível para replay."
            return
        }
        // The old trace is closed and its job cancelled before the new state is published, so late
        // results of the previous playback fail the trace check.
        playback.value?.trace?.close()
        playbackJob?.cancel()
        resetPlayerArchiveRequests()
        guide.value = listOf(programme)
        val trace = PlaybackTrace().apply { mark(PlaybackTrace.Stage.CLICK) }
        playbackLoads[trace.id] = PlaybackLoads()
        playbackTraces.addLast(channel.sourceId to trace)
        // Keep only the most recent traces and their load records.
        while (playbackTraces.size > 12) {
            playbackLoads.remove(playbackTraces.removeFirst().second.id)
        }
        val intent = PlaybackIntent(false).also { it.select(trace.id) }
        // Published before the request resolves, so the player can show the replay at once.
        playback.value = PlaybackState(channel, trace = trace, intention = intent, replayProgramme = programme)
        playbackJob = viewModelScope.launch {
            try {
                // Throwing here sends a missing replay capability into the same error state as any
                // other failure.
                if (!repository.replaySupport(channel)) {
                    throw ProviderFailure(ProviderFailure.Reason.UNSUPPORTED, stage = "replay")
                }
                val request = repository.replay(channel, programme, trace)
                if (playback.value?.trace?.id != trace.id) return@launch
                playback.value = PlaybackState(channel, request, trace = trace, intention = intent, replayProgramme = programme)
                message.value = "Replay · ${programme.title}"
                // The guide loads as a child of playbackJob, so replacing playback also cancels
                // it.
                launch {
                    try {
                        val cachedGuide = repository.guide(channel)
                        if (playback.value?.trace?.id == trace.id) {
                            guide.value = mergePlayerGuideRows(guide.value, cachedGuide)
                        }
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (_: Exception) {
                        // Failures leave the current guide unchanged.
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (playback.value?.trace?.id != trace.id) return@launch
                trace.mark(PlaybackTrace.Stage.ERROR)
                playback.value = PlaybackState(channel, error = CatalogRepository.safeError(error), trace = trace, intention = intent, replayProgramme = programme)
            }
        }
    }

    /**
     * Only the query changes, but contents restarts because the whole selection is part of its
     * key.
     */
    fun search(query: String) { selection.value = selection.value.copy(query = query) }

    /**
     * After saving, selects the new source, reports completion, then schedules a list refresh. An
     * IllegalArgumentException gets a fixed message asking the user to check the fields.
     */
    fun addSource(name: String, config: SourceConfig, completed: () -> Unit) {
        viewModelScope.launch {
            try {
                val source = repository.saveSource(name, config)
                selectSource(source)
                completed()
                // refresh() reads selection.value.source, which selectSource has just set
                // synchronously.
                refresh()
            } catch (e: Exception) {
                message.value = if (e is IllegalArgumentException) {
                    "Verifique o nome, endereço e os campos de autenticação."
                } else {
                    CatalogRepository.safeError(e)
                }
            }
        }
    }

    /**
     * Hands the stored config to the caller only when credentials may be shown; otherwise only a
     * message is set.
     */
    fun prepareSourceEdit(source: SourceEntity, loaded: (SourceConfig) -> Unit) {
        viewModelScope.launch {
            try {
                val config = repository.config(source.id)
                if (config.hideCredentialsInUi) {
                    message.value = "Esta lista foi enviada com o endereço oculto; os dados de ligação não podem ser editados na LIGA."
                } else {
                    loaded(config)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message.value = CatalogRepository.safeError(e)
            }
        }
    }

    /**
     * Stops the source's sync and series import before saving, then clears the probe stamp, the
     * probe job and the state, so the new settings are checked at once.
     */
    fun editSource(source: SourceEntity, name: String, config: SourceConfig, completed: () -> Unit) {
        viewModelScope.launch {
            try {
                cancelSourceWork(source.id)
                repository.editSource(source.id, name, config)
                serverProbeAt.remove(source.id)
                serverProbeJobs.remove(source.id)?.cancel()
                serverState.value -= source.id
                completed()
                // selectSource returns early for a source that is already selected, so the direct
                // checkServer call ensures a check happens. Each check cancels the one before it.
                selectSource(source.id)
                checkServer(source.id)
                message.value = "Configuração guardada. Actualize a fonte para renovar o catálogo."
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message.value = if (e is IllegalArgumentException) {
                    "Verifique o nome, endereço e os campos de autenticação."
                } else {
                    CatalogRepository.safeError(e)
                }
            }
        }
    }

    /**
     * Closes the open series only when refreshing the selected source, then schedules a list
     * refresh with retryUnsupported set.
     */
    fun refreshSource(sourceId: String) {
        if (sourceId == selection.value.source) closeSeries()
        scheduleSync(
            sourceId,
            lists = true,
            retryUnsupported = true
        )
    }

    fun refresh() {
        refreshSource(selection.value.source)
    }

    /**
     * Unlike refreshSource, this always closes the series and leaves retryUnsupported unset.
     */
    fun refreshAfterXtreamConfirmation(source: String) {
        closeSeries()
        confirmedXtream.value += source
        scheduleSync(source, lists = true)
    }

    fun cancelSelectedRefresh() {
        selection.value.source.takeIf(String::isNotBlank)?.let(backgroundSync::cancel)
    }

    /**
     * Cancels every source's sync plus the series import, not only the selected source's work.
     */
    fun cancelRefresh() {
        backgroundSync.cancelAll()
        episodeJob?.cancel()
    }

    /**
     * Replaces all data from a backup in a fixed order: block re-entry, stop syncs and browse jobs
     * and wait for them, save the safety snapshot, then reset state and apply the payload. A
     * snapshot that throws stops the restore before anything is replaced, and finally always
     * clears the flag.
     */
    suspend fun commitConfirmedBackupReplacementV2(
        payload: BackupPayloadV1,
        saveSafetySnapshot: suspend () -> Unit
    ) {
        withContext(Dispatchers.Main.immediate) {
            // check throws IllegalStateException when a restore is already running, before the
            // flag is touched.
            check(!restoringBackupV2) { "Já existe um restauro em curso." }
            restoringBackupV2 = true
            try {
                backgroundSync.cancelAllAndJoin()
                val activeBrowse = listOfNotNull(
                    serverCheckJob,
                    playbackJob,
                    progressJob,
                    episodeJob,
                    playerArchiveJob,
                    seriesCategoryJob,
                    relatedJob
                ).distinct()
                // All browse jobs are cancelled first and then joined, so they wind down in
                // parallel. Probe jobs are cancelled but not joined.
                activeBrowse.forEach(Job::cancel)
                serverProbeJobs.values.forEach(Job::cancel)
                serverProbeJobs.clear()
                serverProbeAt.clear()
                activeBrowse.joinAll()

                // The snapshot is taken only after every cancelled browse job has finished.
                saveSafetySnapshot()

                // Runs even if the caller is cancelled midway, so the in-memory state and stored
                // data are not left half replaced.
                withContext(NonCancellable) {
                    closeSeries()
                    closeDetail()
                    playback.value = null
                    guideProgrammesByChannel.value = emptyMap()
                    nowPlaying.value = emptyMap()
                    upNext.value = emptyMap()
                    epgAvailable.value = false
                    miniEpgRequested.clear()
                    repository.replaceFromBackupV2(payload)
                    preferences.applyRestoredBackup(payload.preferences)
                    // Selects the backup's last source, or its first source when that is blank, or
                    // none. The destination is TV and the other fields keep BrowseSelection's
                    // defaults.
                    selection.value = BrowseSelection(
                        source = payload.preferences.lastSource.takeIf { it.isNotBlank() }
                            ?: payload.sources.firstOrNull()?.id.orEmpty(),
                        destination = Destination.TV,
                    )
                    listInUse.value = false
                    serverState.value = emptyMap()
                    serverReports.clear()
                    message.value =
                        "Backup restaurado por substituição. Actualize as listas para reconstruir os catálogos."
                }
            } finally {
                restoringBackupV2 = false
            }
        }
    }

    /**
     * Waits for the source's sync to stop, and waits for the series import only when the open
     * series comes from that source.
     */
    private suspend fun cancelSourceWork(id: String) {
        backgroundSync.cancelAndJoin(id)
        if (series.value?.row?.sourceId == id) episodeJob?.cancelAndJoin()
    }

    /**
     * Dispatches by kind: LIVE and EPISODE play, MOVIE opens the detail, and SERIES opens the
     * series view and starts its tree import. Any other kind only gets a message.
     */
    fun open(row: ContentEntity) {
        when (row.kind) {
            "LIVE", "EPISODE" -> play(row)
            "MOVIE" -> openDetail(row)
            "SERIES" -> {
                closeDetail()
                episodeJob?.cancel()
                seriesCategoryJob?.cancel()
                seriesCategory.value = ""
                // The season is reset before series is set, so the season and episode flows never
                // pair the new series with the old season.
                selectedSeason.value = -1
                selectedSeasonKey.value = ""
                series.value = SeriesSelection(row, row.generation)
                seriesCategoryJob = viewModelScope.launch {
                    try {
                        val category = repository.categoryName(row.generation, row.categoryId)
                        // Only apply the name if the same series is still selected.
                        if (series.value?.row?.id == row.id && series.value?.row?.sourceId == row.sourceId) {
                            seriesCategory.value = category
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                    }
                }
                episodeJob = viewModelScope.launch {
                    try {
                        val source = repository.config(row.sourceId)
                        // M3U sources skip the tree import.
                        if (source.protocol == Protocol.M3U) return@launch
                        // Ready and Loading stay silent; Partial and Unavailable show their error
                        // text.
                        when (val outcome = repository.importSeriesTree(row.sourceId, row)) {
                            is TreeOutcome.Ready -> Unit
                            is TreeOutcome.Loading -> Unit
                            is TreeOutcome.Partial -> message.value = outcome.error
                            is TreeOutcome.Unavailable -> message.value =
                                "Metadados indisponíveis: ${outcome.error} Toque na série para tentar de novo."
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        message.value = CatalogRepository.safeError(error)
                    }
                }
            }
            else -> message.value = "Este conteúdo não tem reprodução directa disponível."
        }
    }

    /**
     * Reopening resets the season choice and restarts both series jobs for the same row.
     */
    fun retrySeriesTree() {
        series.value?.let { open(it.row) }
    }

    /**
     * Cancels both series jobs and clears the selection, so every flow keyed on series falls back
     * to empty.
     */
    fun closeSeries() {
        episodeJob?.cancel()
        seriesCategoryJob?.cancel()
        seriesCategory.value = ""
        series.value = null
        selectedSeason.value = -1
        selectedSeasonKey.value = ""
    }

    fun play(row: ContentEntity) {
        // Keep the player list filters while staying on the same source;
        // another source clears them.
        if (playback.value?.row?.sourceId != row.sourceId) {
            playerChannelCategory.value = ""
            playerChannelQuery.value = ""
        }
        playback.value?.trace?.close()
        playbackJob?.cancel()
        resetPlayerArchiveRequests()
        // A new trace for each start; every later publish is checked against its id.
        val trace = PlaybackTrace()
        trace.mark(PlaybackTrace.Stage.CLICK)
        playbackLoads[trace.id] = PlaybackLoads()
        // Keep only the last 12 traces and their loads.
        playbackTraces.addLast(row.sourceId to trace)
        while (playbackTraces.size > 12) {
            playbackLoads.remove(playbackTraces.removeFirst().second.id)
        }
        // Publish the state right away, before the request is resolved.
        val playbackOpen = PlaybackIntent(false)
        playbackOpen.select(trace.id)
        playback.value = PlaybackState(row, trace = trace, intention = playbackOpen)
        guide.value = emptyList()
        playbackJob = viewModelScope.launch {
            // runCatching catches every Throwable, cancellation included. onFailure rethrows
            // cancellation and non-Exception throwables, so only ordinary failures become an error
            // state.
            runCatching {
                // Resolve the request before loading the guide.
                val request = repository.playback(row, trace)
                // Let a pending progress save finish before the stored position
                // is read; LIVE rows have no position.
                if (row.kind != "LIVE") progressJob?.join()
                // Resuming applies only when the preference is on and the row is not live;
                // otherwise playback starts at 0.
                val position = if (preferences.resumePlayback.first() && row.kind != "LIVE") {
                    repository.position(row)
                } else {
                    0L
                }
                // Another `play()` may have started while the repository was
                // resolving this one. Check the trace's identity before publishing.
                if (playback.value?.trace?.id != trace.id) return@runCatching
                trace.mark(PlaybackTrace.Stage.POSITION)
                playback.value = PlaybackState(row, request = request, resumePosition = position, trace = trace, intention = playbackOpen)
                // History is written in a child, so it does not hold up the guide load and is
                // cancelled together with playbackJob.
                launch {
                    try {
                        repository.markPlayed(row)
                        trace.mark(PlaybackTrace.Stage.HISTORY)
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (_: Exception) {
                        // A history failure only shows a message; playback goes on.
                        message.value = "Reprodução iniciada; não foi possível actualizar o histórico."
                    }
                }
                // The guide loads after the state is published and is checked against the trace
                // again, because the load suspends.
                val loadedGuide = repository.guide(row)
                if (playback.value?.trace?.id == trace.id) guide.value = loadedGuide
            }.onFailure { error ->
                if (error is CancellationException || error !is Exception) throw error
                if (playback.value?.trace?.id != trace.id) return@onFailure
                trace.mark(PlaybackTrace.Stage.ERROR)
                playback.value = PlaybackState(row, error = CatalogRepository.safeError(error), trace = trace, intention = playbackOpen)
            }
        }
    }

    // LIVE rows keep no progress.
    fun saveProgress(row: ContentEntity, position: Long) {
        if (row.kind == "LIVE") return
        val previous = progressJob
        // Each save chains onto the previous one, so progressJob always refers to the latest write
        // in the chain.
        progressJob = viewModelScope.launch {
            // Wait for the previous write so positions are stored in order. This also runs after
            // a cancelled or failed previous job, because join does not rethrow its failure.
            previous?.join()
            repository.played(row, position)
        }
    }

    // Progress is saved only when a request was resolved and no replay was playing.
    fun closePlayback(position: Long = 0L) {
        // The state is read before being cleared, because the progress decision needs its request
        // and replay fields.
        val state = playback.value
        val row = playback.value?.row
        playback.value?.trace?.close()
        playbackJob?.cancel()
        resetPlayerArchiveRequests()
        playback.value = null
        guide.value = emptyList()
        // A row whose request never resolved, or a replay, saves nothing; a live row is also
        // skipped inside saveProgress.
        if (state?.request != null && row != null && state.replayProgramme == null) saveProgress(row, position)
    }

    /**
     * Moves to the next or previous live channel, reading the hide preference at call time.
     * Replays and non-live rows are ignored, and the candidate plays only if the same trace is
     * still current.
     */
    fun adjacent(next: Boolean) {
        val current = playback.value ?: return
        if (current.row.kind != "LIVE" || current.replayProgramme != null) return
        viewModelScope.launch {
            repository.adjacent(current.row, next, preferences.hideAdult.first())?.let { candidate ->
                if (playback.value?.trace?.id == current.trace.id) play(candidate)
            }
        }
    }

    /**
     * Reads the hide preference's current value once per call.
     */
    suspend fun nextEpisode(row: ContentEntity): ContentEntity? = repository.nextEpisode(row, preferences.hideAdult.first())

    /**
     * Flips the cached flag after the repository call. A row with no cached entry reads as false,
     * so it becomes true.
     */
    fun favourite(row: ContentEntity) {
        viewModelScope.launch {
            repository.favourite(row)
            val now = favouriteRows.value[row.id] == true
            favouriteRows.value = favouriteRows.value + (row.id to !now)
            message.value = "Favoritos actualizados."
        }
    }

    suspend fun isFavourite(row: ContentEntity): Boolean = repository.isFavourite(row)

    /**
     * Runs in order: stop the source's sync and series import, close its playback and wait for the
     * progress save, delete it, then drop its probe state and reset the selection if it was
     * selected.
     */
    fun deleteSource(source: String) {
        viewModelScope.launch {
            try {
                cancelSourceWork(source)
                repository.finishRefreshRequest(source)
                if (series.value?.row?.sourceId == source) closeSeries()
                if (playback.value?.row?.sourceId == source) {
                    closePlayback()
                    progressJob?.join()
                }
                repository.delete(source)
                serverProbeJobs.remove(source)?.cancel()
                serverProbeAt.remove(source)
                serverState.value = serverState.value - source
                serverReports.remove(source)
                if (selection.value.source == source) selection.value = BrowseSelection()
                message.value = "Fonte removida."
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                message.value = CatalogRepository.safeError(error)
            }
        }
    }

    /**
     * The query is cleared and the series closed at once. The flows keyed on hideAdult restart
     * when the stored preference emits the new value.
     */
    fun setHideAdult(value: Boolean) {
        closeSeries(); selection.value = selection.value.copy(query = "")
        viewModelScope.launch { preferences.setHideAdult(value) }
    }

    fun setResumeEnabled(value: Boolean) { viewModelScope.launch { preferences.setResume(value) } }

    fun setDefaultEpgUrl(url: String) {
        viewModelScope.launch { preferences.setDefaultEpgUrl(url) }
    }

    fun clearListInUse() { listInUse.value = false }
    fun clearMessage() { message.value = null }

    /**
     * Key for homeRecents; data class equality lets distinctUntilChanged skip repeated source and
     * flag pairs.
     */
    private data class HomeQuery(val source: String, val hide: Boolean)

    /**
     * Recent rows for the home screen: channels are LIVE, movies are MOVIE and series are SERIES.
     */
    data class HomeRows(
        val channels: List<ContentEntity>,
        val movies: List<ContentEntity>,
        val series: List<ContentEntity>
    )

    companion object
}

/**
 * Maps the three browse destinations to catalog modules. Every other destination maps to null, so
 * flows that read module()?.name get no module name.
 */
fun Destination.module():Module? =
    when (this) {
        Destination.TV -> Module.LIVE
        Destination.MOVIES -> Module.MOVIES
        Destination.SERIES -> Module.SERIES
        else -> null
    }
