/*
 * Builds the browse, series, player, guide, home and source-health state for the UI from database
 * observation flows and a few mutable holders. The browse selection drives categories, contents,
 * the current feed, the portal category, the cleared-at time and the sync status. The playback
 * state drives the live player's channel list, its categories, the live feed and replay support.
 * The open series, together with the selected season key, drives the seasons and episodes pages.
 * Derived values either use stateIn with SharingStarted.Eagerly, so their .value is current
 * without subscribers, or use cachedIn(viewModelScope), so paging survives recollection.
 */
package pt.liga.iptv.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.stateIn
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.persistence.CategoryEntity
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.FeedEntity
import pt.liga.iptv.persistence.Preferences
import pt.liga.iptv.persistence.ProgrammeEntity
import pt.liga.iptv.persistence.SeasonRow
import pt.liga.iptv.persistence.SourceEntity
import pt.liga.iptv.playback.PlaybackLoads
import pt.liga.iptv.providers.PlaybackTrace
import pt.liga.iptv.repository.ArtworkStore
import pt.liga.iptv.repository.CatalogRepository

/**
 * The constructor parameter is not a property, so it is read only while fields initialize, and
 * every use here takes applicationContext rather than the passed context.
 */
class LigaViewModel(
    context: Context,
) : ViewModel() {
    /**
     * Kotlin initializes properties top to bottom, so this must stay above every flow below that
     * calls into the database, or those initializers would see null.
     */
    private val database = AppDatabase.get(context.applicationContext)
    /**
     * The HTTP client is passed as a constructor reference, so the repository receives a factory
     * function rather than a built client.
     */
    private val repository = CatalogRepository(database, ::AppHttpClient)
    private val preferences = Preferences(context.applicationContext)
    private val artwork = ArtworkStore(context.applicationContext)
    private val xtreamDecision = MutableStateFlow<Pair<String, Boolean>?>(null)
    /**
     * An anonymous LinkedHashMap subclass with an empty body, so it keeps insertion order of keys;
     * LinkedHashMap is not synchronized.
     */
    private val artworkRequests = object : LinkedHashMap<String, Job>() {}

    private val message = MutableStateFlow<String?>(null)
    // Xtream source awaiting first confirmation. Null = no dialog.
    private val confirmingXtream = MutableStateFlow<Pair<String, SourceConfig>?>(null)
    private val pendingXtreamConfirmation = MutableStateFlow<Pair<String, SourceConfig>?>(null)
    /**
     * A set, so confirming the same source id twice leaves one entry.
     */
    private val confirmedXtream = MutableStateFlow<Set<String>>(emptySet())
    private val xtreamDialogOutcome = MutableStateFlow<Pair<String, String>?>(null)

    /**
     * Central browse input: categories, currentFeed, portalCategory, clearedAt, contents,
     * syncStatus and homeSource are all derived from it.
     */
    private val selection = MutableStateFlow(BrowseSelection())
    private val settingsSection = MutableStateFlow(SettingsSection.MAIN)
    /**
     * Eagerly starts collecting at once in viewModelScope, so .value is current without
     * subscribers.
     */
    private val feeds = database.feedDao().observeFeeds()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Published Xtream feeds owned by a source.
    private val publishedSourceFeeds = database.feedDao()
        .observePublishedSourceFeeds(CatalogTypes.XTREAM)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Eagerly collected like feeds, so it reads as an empty list until the first database
     * emission.
     */
    private val attempts = database.feedDao().observeAttempts()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Null when no feed is selected or the id is not in the list, including before feeds first
     * emits, since it starts empty.
     */
    private val currentFeed = combine(feeds, selection) { feeds, selected ->
        feeds.firstOrNull { it.id == selected.feedId }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /**
     * Starts false, so the first content query can run with hideAdult false before the stored
     * setting arrives and is then re-run.
     */
    private val hideAdult = database.feedDao().observeHideAdultContent()
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    /**
     * Only XTM_PLAYLIST feeds page guide channels; any other feed or no feed yields empty paging,
     * and flatMapLatest cancels the previous feed's pager on switch.
     */
    private val guideChannels = currentFeed
        .flatMapLatest { feed ->
            if (feed?.type == CatalogTypes.XTM_PLAYLIST) {
                database.contentDao().pagedGuideChannels(feed.id)
            } else flowOf(PagingData.empty<ContentEntity>())
        }
        .cachedIn(viewModelScope)

    // Programmes per channel, keyed by stream id.
    private val guideProgrammesByChannel = MutableStateFlow<Map<String, List<ProgrammeEntity>>>(emptyMap())
    /**
     * Read-only view of the same map, so writers go through guideProgrammesByChannel.
     */
    private val guideProgrammes = guideProgrammesByChannel.asStateFlow()
    private val guideFocusedProgramme = MutableStateFlow<ProgrammeEntity?>(null)
    /**
     * These three are plain HashSets with no locking, so readers and writers need to stay on one
     * thread.
     */
    private val guideLoading = HashSet<String>()
    private val guideArchiveRequested = HashSet<String>()
    private val playerArchiveRequested = HashSet<String>()
    /**
     * With no feed the list is empty; otherwise SERIES mode asks for SERIES categories and every
     * other mode asks for LIVE, with BrowseMode.MOVIES and VOD always passed as the last two
     * arguments.
     */
    private val categories = selection.flatMapLatest { selected ->
        if (selected.feedId == null) {
            flowOf(PagingData.empty<CategoryEntity>())
        } else {
            repository.observeCategories(
                selected.feedId,
                if (selected.mode == BrowseMode.SERIES) {
                    CatalogTypes.SERIES
                } else {
                    CatalogTypes.LIVE
                },
                BrowseMode.MOVIES,
                CatalogTypes.VOD,
            )
        }
    }.cachedIn(viewModelScope)
    /**
     * The lookup runs only when the mode is MOVIES, the selected feed is WEB and a category is
     * selected; otherwise the inner value is null. For example, SERIES mode yields null, and
     * flatMapLatest turns it into flowOf(null).
     */
    private val portalCategory = combine(feeds, selection) { feeds, selected ->
        val feed = feeds.firstOrNull { it.id == selected.feedId }
        // takeIf keeps the category id only when the whole condition holds, so a null id also ends
        // in null.
        selected.categoryId.takeIf {
            selected.mode == BrowseMode.MOVIES && feed?.type == CatalogTypes.WEB && it != null
        }?.let {
            database.categoryDao().portal(selected.feedId, CatalogTypes.VOD, it)
        }
    }.flatMapLatest { it ?: flowOf(null) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /**
     * Keyed by feed, mode type and category, with a missing category sent as an empty string; no
     * feed, or no stored time, reads as 0.
     */
    private val clearedAt = selection.flatMapLatest { selected ->
        if (selected.feedId == null) flowOf(0L) else {
            database.feedDao().observeClearedAt(
                selected.feedId,
                selected.mode.type(),
                selected.categoryId ?: "",
            ).map { it ?: 0L }
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, 0L)
    /**
     * Offers the first published Xtream source feed, or null when the list is empty.
     */
    private val xtreamSuggestion = publishedSourceFeeds.map { it.firstOrNull() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /**
     * Any change to selection, hideAdult, portalCategory or clearedAt builds a new ContentQuery,
     * and flatMapLatest cancels the previous pager before starting the new one.
     */
    private val contents = combine(
        selection,
        hideAdult,
        portalCategory,
        clearedAt,
    ) { selected, hide, portal, cleared -> ContentQuery(selected, hide, portal, cleared) }
        .flatMapLatest { query ->
            if (query.selection.feedId == null) {
                flowOf(PagingData.empty<ContentEntity>())
            } else {
                repository.observeContent(query.selection, query.hideAdult, query.portalCategory, query.clearedAt)
            }
        }
        .cachedIn(viewModelScope)

    /**
     * A data class, so distinctUntilChanged in episodeLocation compares it field by field.
     */
    private data class EpisodeLocation(
        val feedId: String, val seriesId: String, val season: Int, val key: String,
    )
    /**
     * Data-class equality lets distinctUntilChanged drop playback emissions that leave source,
     * stream, category and query unchanged.
     */
    private data class PlayerChannelRequest(
        val source: SourceEntity,
        val streamId: String,
        val category: String?,
        val query: String,
    )
    /**
     * Null means no series is open; the season, seasons and episodes flows depend on it.
     */
    private val series = MutableStateFlow<SeriesSelection?>(null)
    private val seriesCategory = MutableStateFlow(ALL_CATEGORIES)
    // Title shown in the detail overlay; null when closed.
    private val detail = MutableStateFlow<DetailSelection?>(null)
    // Related rows for the detail overlay.
    private val detailRelated = MutableStateFlow<List<ContentEntity>>(emptyList())
    private val detailMetadata = MutableStateFlow("")
    private val detailSynopsis = MutableStateFlow<String?>(null)
    private val detailSynopsisLoading = MutableStateFlow(false)
    /**
     * Same anonymous LinkedHashMap pattern as artworkRequests, keyed by string with string values
     * in insertion order.
     */
    private val synopsisCache = object : LinkedHashMap<String, String>() {}
    // Feed of the open series.
    private val seriesFeed = series.flatMapLatest { selected ->
        if (selected == null) flowOf(null)
        else database.feedDao().observeFeedFlow(selected.feedId)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    // Metadata of the open series.
    private val seriesMetadata = series.flatMapLatest { selected ->
        if (selected == null) flowOf(null)
        else database.contentDao().observeSeriesMetadata(selected.feedId, selected.seriesId)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // Season open in the episodes pane.
    private val selectedSeason = MutableStateFlow<Int?>(null)
    // Key of the selected season.
    private val selectedSeasonKey = MutableStateFlow<String?>(null)
    /**
     * Emits on a change of series or selectedSeasonKey, but selectedSeason is read through .value,
     * so changing it alone emits nothing. The season falls back to the series' own. mapNotNull
     * drops null locations, so closing the series or clearing the key leaves seasons and episodes
     * on their last location. Example: series (f, s, season 1), selectedSeason 3 and key k give
     * Pair(SeriesSelection(f, s, 3), k).
     */
    private val episodeLocation = series.flatMapLatest { selected ->
        if (selected == null) flowOf(null)
        else selectedSeasonKey.map { key ->
            key?.let {
                EpisodeLocation(
                    selected.feedId,
                    selected.seriesId,
                    selectedSeason.value ?: selected.season,
                    it,
                )
            }
        }
    }.distinctUntilChanged()
        .mapNotNull { location -> location?.let { Pair(SeriesSelection(it.feedId, it.seriesId, it.season), it.key) } }

    /**
     * Queries only by feed and series; a new season key re-runs it with the same arguments.
     */
    private val seasons = episodeLocation.flatMapLatest { location ->
        if (location == null) flowOf(PagingData.empty<SeasonRow>())
        else database.contentDao().pagedSeries(
            location.first.feedId,
            location.first.seriesId,
        )
    }.cachedIn(viewModelScope)
    /**
     * Episodes use the season key from the pair, so each key change pages a different season.
     */
    private val episodes = episodeLocation.flatMapLatest { location ->
        if (location == null) flowOf(PagingData.empty<ContentEntity>())
        else database.contentDao().pagedSeasonEpisodes(
            location.first.feedId,
            location.first.seriesId,
            location.second,
        )
    }.cachedIn(viewModelScope)

    /**
     * Null while nothing plays; the player channel, category, live feed and replay flows all read
     * its target.
     */
    private val playback = MutableStateFlow<PlaybackState?>(null)
    // Filters available while watching live TV.
    private val playerChannelCategory = MutableStateFlow(ALL_CATEGORIES)
    private val playerChannelQuery = MutableStateFlow("")
    // Feed of the live channel being played.
    private val playerLiveFeed = playback
        .map { if (it?.target?.type == CatalogTypes.LIVE) it.target.feedId else null }
        .distinctUntilChanged()
        .flatMapLatest { feedId ->
            if (feedId == null) flowOf(null) else database.feedDao().observeFeedFlow(feedId)
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /**
     * Any target that is null or not LIVE gives empty paging; otherwise the live categories of the
     * target's feed, with null for both trailing arguments.
     */
    private val playerChannelCategories = playback.map { it?.target }.flatMapLatest { target ->
        if (target?.type != CatalogTypes.LIVE) return@flatMapLatest flowOf(PagingData.empty<CategoryEntity>())
        repository.observeCategories(target.feedId, CatalogTypes.LIVE, null, null)
    }.cachedIn(viewModelScope)
    // Channels offered in the live player, filtered by category and query.
    private val playerChannels = combine(
        playback,
        playerChannelCategory,
        playerChannelQuery,
    ) { state, category, query ->
        val target = state?.target
        // Only LIVE targets build a request, and ALL_CATEGORIES is sent as a null category. For
        // example, category ALL_CATEGORIES and query "news" give category null with query "news".
        target?.takeIf { it.type == CatalogTypes.LIVE }?.let {
            PlayerChannelRequest(
                source = it.source,
                streamId = it.streamId,
                category = category.takeUnless { value -> value == ALL_CATEGORIES },
                query = query,
            )
        }
    }.distinctUntilChanged()
        .flatMapLatest { request ->
            if (request == null) return@flatMapLatest flowOf(PagingData.empty<ContentEntity>())
            repository.observePlayerChannels(request.source, request.streamId, request.category, request.query)
        }
        .cachedIn(viewModelScope)

    // Playback load metrics and recent traces.
    private val playbackLoads = mutableMapOf<String, PlaybackLoads>()
    private val playbackTraces = ArrayDeque<Pair<String, PlaybackTrace>>()

    private val guide = MutableStateFlow<List<ProgrammeEntity>>(emptyList())
    // False when the active source has no guide.
    private val epgAvailable = MutableStateFlow(false)
    // Current programme per stream id.
    private val nowPlaying = MutableStateFlow<Map<String, ProgrammeEntity>>(emptyMap())
    /**
     * Read-only view of nowPlaying; upNextRows below does the same for upNext.
     */
    private val nowPlayingRows = nowPlaying.asStateFlow()

    // Next programme per stream id.
    private val upNext = MutableStateFlow<Map<String, ProgrammeEntity>>(emptyMap())
    private val upNextRows = upNext.asStateFlow()

    // Row lookups: live rows prefer the cached programmes, other rows use their own values.
    private val nowPlayingCell = { item: ContentEntity ->
        if (item.type != CatalogTypes.LIVE) item.programmeNow else nowPlaying.value[item.streamId] ?: item.programmeNow
    }
    /**
     * Unlike nowPlayingCell, a non-live row gets null here, not its own value. Both read .value
     * when called, so they are not reactive. Example: a live row whose streamId has no upNext
     * entry falls back to item.upNext.
     */
    private val upNextCell = { item: ContentEntity ->
        if (item.type != CatalogTypes.LIVE) null else upNext.value[item.streamId] ?: item.upNext
    }
    // Streams whose mini guide has been requested, with the source and generation they belong to.
    private val miniEpgRequested = LinkedHashSet<String>()
    /**
     * Both start null and are kept beside miniEpgRequested, tracking the source and generation the
     * requested streams belong to.
     */
    private var miniEpgSource: String? = null
    private var miniEpgGeneration: String? = null
    private val favouriteRows = MutableStateFlow(emptyMap<String, Boolean>())
    /**
     * A missing id and a false entry both read as not favourite.
     */
    private val isFavouriteCell = { item: ContentEntity -> favouriteRows.value[item.id] == true }

    private val sources = database.feedDao().observeSources()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Finds the source matching selection.sourceId; when none matches, the status is null and the
     * previous observation is cancelled.
     */
    private val syncStatus = combine(
        sources,
        selection,
    ) { sources, selection -> sources.firstOrNull { it.id == selection.sourceId } }
        .flatMapLatest { source ->
            source?.let { database.feedDao().observeSyncStatus(it.id) } ?: flowOf(null)
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    // Sources requested from the dashboard.
    private val requestedSources = MutableStateFlow<Set<String>>(emptySet())

    /**
     * Sources are combined with the selection, so this re-evaluates when either changes. M3U
     * sources are routed by the role taken from their display name. The
     * type emitted is still source.type, and only when the route shows a catalogue.
     */
    private val homeSource = combine(sources, selection) { sources, selected ->
        sources.firstOrNull { it.id == selected.sourceId }?.let { source ->
            homeCatalogRoute(
                when (source.type) {
                    // Only M3U sources are routed by the role derived from their display name; for
                    // example, an M3U source whose route does not show a catalogue yields null,
                    // not a type.
                    CatalogTypes.M3U -> sourceRole(source.type, source.displayName)
                    else -> source.type
                },
            ).takeIf(HomeCatalogRoute::showsCatalog)
                ?.let { source.type }
        }
    }.distinctUntilChanged()
    // Recent and home rows for the selected source's catalogue.
    private val homeRecents = homeSource
        .flatMapLatest { type ->
            if (type == null) flowOf(HomeRows())
            else combine(
                recentRows(database.contentDao(), type, CatalogTypes.VOD),
                recentRows(database.contentDao(), type, CatalogTypes.SERIES),
                combine(
                    database.contentDao().observeHomeMovieRows(),
                    database.contentDao().observeHomeSeriesRows(),
                    ::Pair,
                ),
            ) { recentMovies, recentSeries, (movies, series) ->
                HomeRows(recentMovies, recentSeries, movies, series)
            }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, HomeRows())
    // Home catalogue rows, built on first use.
    private val tvHomeCatalog by lazy {
        // lazy defers creating the five DAO flows and the merge until tvHomeCatalog is first read;
        // the controller is given Dispatchers.Main.immediate.
        CatalogMergeController(Dispatchers.Main.immediate)
            .stage(HOME_MERGE_PLAYLISTS_STAGE, database.contentDao().observePlaylistRows())
            .stage(HOME_MERGE_MOVIES_STAGE, database.contentDao().observeHomeInterleavedVodRows())
            .stage(HOME_MERGE_SERIES_STAGE, database.contentDao().observeHomeSeriesRows())
            .stage(HOME_MERGE_RECENTLY_WATCHED_STAGE, database.contentDao().observeHomeRecentlyWatchedRows())
            .stage(HOME_MERGE_PLAYLIST_RECORDINGS_STAGE, database.contentDao().observePlaylistRecordingRows())
            .combine()
    }

    // Server health per source, with probe times, running probes and a gate on concurrent probes.
    private val serverState = MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * Concurrent maps, so probe times and jobs may be read and written from several coroutines.
     */
    private val serverProbeAt = ConcurrentHashMap<String, Long>()
    private val serverProbeJobs = ConcurrentHashMap<String, Job>()
    /**
     * A Semaphore with four permits, so at most four holders can run at once.
     */
    private val serverProbeGate = kotlinx.coroutines.sync.Semaphore(4)
    // Xtream connection reports by source id: time and report.
    private val serverReports = ConcurrentHashMap<String, Pair<Long, String>>()
    /**
     * The per-type limit constant caps how many attempts each type contributes to this list.
     */
    private val allSourceAttempts = database.feedDao()
        .observeAllSyncAttempts(SOURCE_ACTIVITY_BACKGROUND_SCAN_PER_TYPE)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * associateBy keeps the last row for each sourceId, so duplicate rows for one source collapse
     * to one.
     */
    private val allSyncStatuses = database.feedDao()
        .observeAllSyncStatuses(SOURCE_ACTIVITY_BACKGROUND_SCAN_PER_TYPE)
        .map { rows ->
            rows.associateBy { it.sourceId }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    // Latest sync failure per enabled source.
    private val backgroundSyncFailures = sources
        .mapLatest { configured ->
            configured
                .filter { it.enabled }
                .mapNotNull { source ->
                    database.feedDao().syncFailure(source.id)?.let { source.id to it }
                }
                .toMap()
        }
        .catch { emit(emptyMap()) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /**
     * Defaults to true until the stored setting arrives.
     */
    private val resumeEnabled = database.feedDao().observeResumeEnabled()
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)
    // True while a channel switch is in progress.
    private val switching = MutableStateFlow(false)

    // Whether the live feed being played offers replay: more than one replay day.
    private val replaySupport = playback
        .map { state -> state?.target?.takeIf { it.type == CatalogTypes.LIVE }?.feedId }
        .distinctUntilChanged()
        .flatMapLatest { feedId ->
            if (feedId == null) flowOf(0) else database.feedDao().observeMaxReplayDays(feedId)
        }
        .map { days -> days > 1 }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    /**
     * Null until the database emits a URL.
     */
    private val defaultEpgUrl = database.feedDao().observeDefaultEpgUrl()
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    // Whether a browse list is in use.
    private val listInUse = MutableStateFlow(true)

    companion object {
        // 30000 milliseconds, that is 30 seconds.
        const val XTREAM_DIALOG_TIMEOUT_MS = 30000L
    }
}
