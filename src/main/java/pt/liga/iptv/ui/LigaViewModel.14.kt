/*
 * Holds catalog browsing state as StateFlows: the current selection, the open series, local
 * favourite flags and the per-source probe and report maps. It also runs repository and preference
 * writes in viewModelScope. Preference values are exposed as StateFlows that keep collecting for
 * five seconds after their last subscriber leaves. deleteSource tears a source down in a fixed
 * order: it cancels the source's work, finishes its refresh request, closes any series or playback
 * from that source, deletes the source's data, and then clears its probe and server entries.
 */
package pt.liga.iptv.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.Preferences
import pt.liga.iptv.repository.CatalogRepository

class LigaViewModel(app: Application) : ViewModel() {
    private var progressJob: Job? = null
    val repository = CatalogRepository(app)
    private val preferences = Preferences(app)

    val selection = MutableStateFlow(BrowseSelection())
    /**
     * Reads as false until Preferences emits its first value.
     */
    private val hideAdult: StateFlow<Boolean> = preferences.hideAdult
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    val series = MutableStateFlow<SeriesSelection?>(null)
    // Local favourite flags per row id, toggled after each repository update.
    private val favouriteRows = MutableStateFlow<Map<String, Boolean>>(emptyMap())

    /**
     * These three maps are keyed by source id and are cleared together in deleteSource.
     */
    private val serverProbeAt = ConcurrentHashMap<String, Long>()
    private val serverProbeJobs = ConcurrentHashMap<String, Job>()
    private val serverReports = ConcurrentHashMap<String, Pair<Long, String>>()

    val defaultEpgUrl: StateFlow<String> = preferences.defaultEpgUrl
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")
    val listInUse = MutableStateFlow(false)

    fun favourite(row: ContentEntity) {
        viewModelScope.launch {
            // If this call throws, the flag flip and the message below are skipped.
            repository.favourite(row)
            // An id with no entry counts as false, so the first toggle stores true.
            val now = favouriteRows.value[row.id] == true
            favouriteRows.value = favouriteRows.value + (row.id to !now)
            message.value = "Favoritos actualizados."
        }
    }

    /**
     * Asks the repository directly rather than reading favouriteRows.
     */
    suspend fun isFavourite(row: ContentEntity): Boolean = repository.isFavourite(row)

    fun deleteSource(source: String) {
        viewModelScope.launch {
            try {
                cancelSourceWork(source)
                repository.finishRefreshRequest(source)
                if (series.value?.row?.sourceId == source) closeSeries()
                if (playback.value?.row?.sourceId == source) {
                    closePlayback()
                    // Waits for progressJob, so the delete below runs only after that job
                    // completes.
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
                // Rethrown so that coroutine cancellation is not reported as an error message.
                throw error
            } catch (error: Exception) {
                // Steps that ran before the failure are not undone.
                message.value = CatalogRepository.safeError(error)
            }
        }
    }

    fun hideAdult(value: Boolean) {
        // The series is closed and the query cleared immediately, while the preference write runs
        // later in a coroutine.
        closeSeries(); selection.value = selection.value.copy(query = "")
        viewModelScope.launch { preferences.setHideAdult(value) }
    }

    fun resume(value: Boolean) { viewModelScope.launch { preferences.setResume(value) } }
    fun setDefaultEpgUrl(url: String) {
        viewModelScope.launch { preferences.setDefaultEpgUrl(url) }
    }
    fun clearListInUse() { listInUse.value = false }

    private data class HomeQuery(val source: String, val hide: Boolean)
    data class HomeRows(
        val channels: List<ContentEntity>,
        val movies: List<ContentEntity>,
        val series: List<ContentEntity>
    )
    companion object
}
