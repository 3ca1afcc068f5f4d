package pt.liga.iptv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.liga.iptv.backup.BackupPayloadV1
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.persistence.SourceEntity
import pt.liga.iptv.repository.CatalogRepository

class LigaViewModel : ViewModel() {
    companion object

    val repository: CatalogRepository
    private var episodeJob: Job? = null
    private var playerArchiveJob: Job? = null
    private var playbackJob: Job? = null
    private var progressJob: Job? = null
    private var relatedJob: Job? = null
    private var seriesCategoryJob: Job? = null
    private var serverCheckJob: Job? = null
    private val serverProbeAt = ConcurrentHashMap<String, Long>()
    private val serverProbeJobs = ConcurrentHashMap<String, Job>()
    private val selection: MutableStateFlow<BrowseSelection>
    internal val confirmedXtream: MutableStateFlow<Set<String>>
    private var restoringBackupV2 = false

    fun addSource(name: String, config: SourceConfig, completed: () -> Unit) {
        viewModelScope.launch {
            try {
                val source = repository.saveSource(name, config)
                selectSource(source)
                completed()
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

    fun prepareSourceEdit(source: SourceEntity, loaded: (SourceConfig) -> Unit) {
        viewModelScope.launch {
            try {
                val config = repository.config(source.id)
                // Configs with hideCredentialsInUi are never passed to loaded.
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

    fun editSource(source: SourceEntity, name: String, config: SourceConfig, completed: () -> Unit) {
        viewModelScope.launch {
            try {
                cancelSourceWork(source.id)
                repository.editSource(source.id, name, config)
                // Clearing the probe time and job lets checkServer probe the new configuration at
                // once. Removing the server state drops the status left from the old
                // configuration.
                serverProbeAt.remove(source.id)
                serverProbeJobs.remove(source.id)?.cancel()
                serverState.value -= source.id
                completed()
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

    fun refreshSource(sourceId: String) {
        // The open series is closed only when the source being refreshed is the selected one.
        if (sourceId == selection.value.source) closeSeries()
        scheduleSync(
            sourceId,
            limited = true,
            resyncIfUnchanged = true
        )
    }

    fun refresh() {
        refreshSource(selection.value.source)
    }

    fun refreshAfterXtreamConfirmation(source: String) {
        closeSeries()
        confirmedXtream.value += source
        scheduleSync(source, limited = true)
    }

    fun cancelSelectedRefresh() {
        // A blank source means nothing is selected, so nothing is cancelled.
        selection.value.source.takeIf(String::isNotBlank)?.let(backgroundSync::cancel)
    }

    fun cancelRefresh() {
        backgroundSync.cancelAll()
        episodeJob?.cancel()
    }

    suspend fun commitConfirmedBackupReplacementV2(
        payload: BackupPayloadV1,
        saveSafetySnapshot: suspend () -> Unit
    ) {
        // Running on the main dispatcher keeps every read and write of restoringBackupV2 on one
        // thread. A second call while a restore is running fails the check with
        // IllegalStateException.
        withContext(Dispatchers.Main.immediate) {
            check(!restoringBackupV2) { "Já existe um restauro em curso." }
            restoringBackupV2 = true
            try {
                // Sync and every browse or probe job are cancelled and joined before the snapshot
                // and the commit, so none of them still runs against the old data while it is
                // replaced.
                backgroundSync.cancelAllAndJoin()
                // distinct() leaves a job held in more than one field only once in the list.
                val activeBrowse = listOfNotNull(
                    serverCheckJob,
                    playbackJob,
                    progressJob,
                    episodeJob,
                    playerArchiveJob,
                    seriesCategoryJob,
                    relatedJob
                ).distinct()
                activeBrowse.forEach(Job::cancel)
                serverProbeJobs.values.forEach(Job::cancel)
                serverProbeJobs.clear()
                serverProbeAt.clear()
                activeBrowse.joinAll()

                saveSafetySnapshot()

                // Once the snapshot is saved, the commit runs to completion even if the caller is
                // cancelled.
                withContext(NonCancellable) {
                    commitBackupPayloadV2(payload)
                }
            } finally {
                // Reset in finally so a failed or cancelled restore does not block every later
                // one.
                restoringBackupV2 = false
            }
        }
    }

}
