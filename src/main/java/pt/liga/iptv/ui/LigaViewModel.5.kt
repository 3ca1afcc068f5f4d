package pt.liga.iptv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import java.time.LocalDate
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import pt.liga.iptv.persistence.CategoryEntity
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.FeedEntity
import pt.liga.iptv.persistence.PortalCategoryEntity
import pt.liga.iptv.persistence.ProgrammeEntity
import pt.liga.iptv.persistence.SeasonRow
import pt.liga.iptv.persistence.SeriesMetadataEntity
import pt.liga.iptv.playback.PlaybackLoads
import pt.liga.iptv.repository.CatalogRepository

class LigaViewModel(
    val repository: CatalogRepository,
) : ViewModel() {
    private var relatedJob: Job? = null

    /** EPG windows keyed by "sourceId:id:generation". */
    val guideProgrammesByChannel = MutableStateFlow<Map<String, List<ProgrammeEntity>>>(emptyMap())
    val guideFocusedProgramme = MutableStateFlow<ProgrammeEntity?>(null)
    private val guideLoading = HashSet<String>()
    private val guideArchiveRequested = HashSet<String>()

    val categories: Flow<PagingData<CategoryEntity>> = selection
        .flatMapLatest { value -> value.source?.let(repository::categories) ?: flowOf(PagingData.empty()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), PagingData.empty())

    /**
     * Eager sharing keeps a current value even with no collectors.
     */
    val portalCategory: StateFlow<PortalCategoryEntity?> = selection
        .flatMapLatest { value -> value.source?.let(repository::portalCategory) ?: flowOf(null) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val clearedAt: StateFlow<Long> = selection
        .flatMapLatest { value -> value.source?.let(repository::feedCleared) ?: flowOf(0L) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0L)

    /**
     * suggestionCount only triggers a recomputation; its value is ignored.
     */
    val xtreamSuggestion: StateFlow<FeedEntity?> = combine(selection, clearedAt, suggestionCount) { value, cleared, _ ->
        value.source?.let { sourceId ->
            if (sourceId.startsWith(FeedEntity.XTREAM)) repository.xtreamSuggestion(sourceId, cleared) else null
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val contents: Flow<PagingData<ContentEntity>> = selection
        .flatMapLatest { value ->
            value.source?.let { sourceId ->
                repository.contents(value.kind, value.category, sourceId)
            } ?: flowOf(PagingData.empty())
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), PagingData.empty())

    val series = MutableStateFlow<SeriesSelection?>(null)
    val seriesCategory = MutableStateFlow("")
    val detail = MutableStateFlow<DetailSelection?>(null)
    val detailRelated = MutableStateFlow<List<ContentEntity>>(emptyList())
    val detailMetadata = MutableStateFlow("")
    val detailSynopsis = MutableStateFlow("")
    val detailSynopsisLoading = MutableStateFlow(false)

    /** Synopses fetched for detail rows, keyed by "sourceId:generation:id". */
    private val synopsisCache = object : LinkedHashMap<String, String>() {}

    val seriesFeed: StateFlow<FeedEntity?> = series
        .flatMapLatest { value -> value?.selection?.sourceId?.let(repository::feed) ?: flowOf(null) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val seriesMetadata: StateFlow<SeriesMetadataEntity?> = seriesTarget
        .flatMapLatest { target -> target?.let(repository::seriesMetadata) ?: flowOf(null) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val selectedSeason = MutableStateFlow<Int?>(null)

    val selectedSeasonKey = MutableStateFlow("")

    val seasons: Flow<PagingData<SeasonRow>> = seriesTarget
        .flatMapLatest { target ->
            target?.let { value ->
                repository.seasons(value.sourceId, value.seriesId)
            } ?: flowOf(PagingData.empty())
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), PagingData.empty())

    val episodes: Flow<PagingData<ContentEntity>> = combine(seriesTarget, selectedSeason, selectedSeasonKey) { target, season, key ->
        target?.let { value ->
            Triple(value.sourceId, value.seriesId, season to key)
        }
    }.flatMapLatest { target ->
        target?.let { (sourceId, seriesId, season) ->
            repository.episodes(
                sourceId = sourceId,
                seriesId = seriesId,
                season = season.first,
                groupKey = season.second,
            )
        } ?: flowOf(PagingData.empty())
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), PagingData.empty())

    val playback = MutableStateFlow<PlaybackState?>(null)

    val playerChannelCategory = MutableStateFlow("")
    val playerChannelQuery = MutableStateFlow("")

    val playerChannelCategories: Flow<PagingData<CategoryEntity>> = combine(selection, playerChannelQuery, suggestionCount) { value, query, _ ->
        value.source?.let { sourceId ->
            Triple(value, sourceId, query)
        }
    }
        .flatMapLatest { target ->
            target?.let { (value, sourceId, query) ->
                repository.playerChannelCategories(value.kind, sourceId, query)
            } ?: flowOf(PagingData.empty())
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), PagingData.empty())

    val playerChannels: Flow<PagingData<ContentEntity>> = combine(selection, playerChannelCategory, playerChannelQuery, suggestionCount) { value, category, query, _ ->
        value.source?.let { sourceId ->
            Triple(value, sourceId, category to query)
        }
    }
        .flatMapLatest { target ->
            target?.let { (value, sourceId, filters) ->
                repository.playerChannels(value.kind, sourceId, filters.first, filters.second)
            } ?: flowOf(PagingData.empty())
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), PagingData.empty())

    private val playbackLoads: MutableMap<String, PlaybackLoads> = ConcurrentHashMap()

    val guide = MutableStateFlow<List<ProgrammeEntity>>(emptyList())

    /** Loads one visible EPG window. */
    fun loadGuideWindow(channel: ContentEntity) {
        // The generation is part of the key, so a reloaded channel with the same id gets a
        // separate window instead of reusing stale programmes.
        val key = "${channel.sourceId}:${channel.id}:${channel.generation}"
        // Skips a channel whose window is already stored or still in flight, so scrolling past the
        // same row starts at most one request.
        if (key in guideProgrammesByChannel.value || !guideLoading.add(key)) return
        viewModelScope.launch {
            try {
                val loaded = repository.guide(channel)
                // A result that arrives after the source changed is dropped. The in-flight mark is
                // still cleared below, so the window can be requested again.
                if (selection.value.source != channel.sourceId) return@launch
                guideProgrammesByChannel.value = guideProgrammesByChannel.value +
                    (key to (loaded + guideProgrammesByChannel.value[key].orEmpty()).distinctBy { it.startsAt }.sortedBy { it.startsAt })
            } catch (failure: CancellationException) {
                // Cancellation must propagate. Any other failure is ignored, and the cleared
                // in-flight mark lets a later call retry.
                throw failure
            } catch (_: Exception) {
            } finally {
                guideLoading.remove(key)
            }
        }
    }

    /** Loads the recorded guide for one of the last seven days; a loaded day is not requested again. */
    fun loadArchivedGuideDay(channel: ContentEntity, offset: Int) {
        // Only today (0) through six days back (-6) are accepted, and only for live rows.
        if (offset > 0 || offset < -6 || channel.kind != "LIVE") return
        val day = LocalDate.now().plusDays(offset.toLong())
        val key = "${channel.sourceId}:${channel.id}:${channel.generation}"
        // One request per channel, generation and calendar day, e.g. "src:42:3:" plus the ISO
        // date.
        val archiveKey = "$key:$day"
        if (!guideArchiveRequested.add(archiveKey)) return
        viewModelScope.launch {
            try {
                val archived = repository.archivedGuideDay(channel, day)
                // An empty day or a changed source leaves the day marked as requested, so it is
                // not fetched again until clearGuideWindows.
                if (selection.value.source != channel.sourceId || archived.isEmpty()) return@launch
                // Existing entries come first here, so on equal startsAt an already loaded
                // programme wins over the archived one.
                guideProgrammesByChannel.value = guideProgrammesByChannel.value + (
                    key to (guideProgrammesByChannel.value[key].orEmpty() + archived)
                        .distinctBy { it.startsAt }
                        .sortedBy { it.startsAt }
                    )
            } catch (failure: CancellationException) {
                // Cancelled or failed days are unmarked so they can be requested again.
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
        val key = "${channel.sourceId}:${channel.id}:${channel.generation}"
        // A key that is missing or from an older generation yields an empty list.
        return programmes[key].orEmpty()
    }

    fun clearGuideWindows() {
        // Forgetting both request sets lets every window and archived day be requested again.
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
        // Unlike guide keys, this key puts the generation before the id.
        val key = "${row.sourceId}:${row.generation}:${row.id}"
        detailSynopsis.value = row.description.ifBlank { synopsisCache[key] ?: "" }
        // The spinner is shown only for movies with no description and no cached synopsis.
        detailSynopsisLoading.value = row.kind == "MOVIE" && detailSynopsis.value.isBlank()
        // Cancels the previous row's loads so their late results cannot overwrite this row's
        // detail.
        relatedJob?.cancel()
        relatedJob = viewModelScope.launch {
            detailRelated.value = repository.related(row)
            detailMetadata.value = repository.detailMetadata(row)
            if (detailSynopsisLoading.value) {
                try {
                    val synopsis = repository.synopsis(row)
                    synopsisCache[key] = synopsis
                    detailSynopsis.value = synopsis
                } finally {
                    detailSynopsisLoading.value = false
                }
            }
        }
    }

    fun closeDetail() {
        // Cancelled first so a pending load cannot refill the fields cleared below.
        relatedJob?.cancel()
        detail.value = null
        detailRelated.value = emptyList()
        detailMetadata.value = ""
        detailSynopsis.value = ""
        detailSynopsisLoading.value = false
    }

    fun selectSeason(season: Int, key: String = "") {
        // Each assignment makes episodes emit. flatMapLatest drops the query for the intermediate
        // old season with the new key once the season is set.
        selectedSeasonKey.value = key
        selectedSeason.value = season
    }

    /** Records a load start (no duration) or completion for the current playback trace only. */
    fun playbackLoad(id: String, manifest: Boolean, millis: Long? = null, bytes: Long = 0L) {
        // Events from an earlier trace are ignored.
        if (playback.value?.trace?.id != id) return
        val loads = playbackLoads[id] ?: return
        // A null duration marks a start; a duration marks completion with its byte count.
        if (millis == null) {
            loads.started(manifest)
        } else {
            loads.completed(manifest, millis, bytes)
        }
    }

    fun playbackFrame(id: String) {
        if (playback.value?.trace?.id == id) {
            // The first rendered frame of the current trace freezes its load record.
            playbackLoads[id]?.freeze()
        }
    }

}
