package pt.liga.iptv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeout
import pt.liga.iptv.persistence.SyncAttemptEntity
import pt.liga.iptv.providers.StalkerMetrics
import pt.liga.iptv.providers.TransferMetrics
import pt.liga.iptv.repository.CatalogRepository
import pt.liga.iptv.repository.SourceSyncRunner
import pt.liga.iptv.repository.SyncStatus

class LigaViewModel(private val repository: CatalogRepository) : ViewModel() {
    private val serverProbeJobs = java.util.concurrent.ConcurrentHashMap<String, Job>()
    private val serverProbeAt = java.util.concurrent.ConcurrentHashMap<String, Long>()
    /**
     * At most five probes run at once. The rest suspend until a permit frees.
     */
    private val serverProbeGate = Semaphore(5)
    val serverState = MutableStateFlow<Map<String, String>>(emptyMap())
    private val serverReports = java.util.concurrent.ConcurrentHashMap<String, Pair<Long, String>>()
    private var restoringBackupV2 = false

    private val backgroundSync: SourceSyncRunner
        get() = repository.backgroundSync

    val allSourceAttempts: StateFlow<List<SyncAttemptEntity>> = repository.sourceAttempts
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            emptyList()
        )

    val resumeEnabled: StateFlow<Boolean> = MutableStateFlow(true)

    val allSyncStatuses: StateFlow<Map<String, SyncStatus>> =
        kotlinx.coroutines.flow.combine(
            repository.syncStatuses,
            repository.sourceProgress
        ) { snapshot, progress ->
            (snapshot.status + repository.progressStatuses(progress)).normalizeSourceKeys()
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    val backgroundSyncFailures: StateFlow<Map<String, String>> =
        backgroundSync.failures

    val switching: MutableStateFlow<Boolean> = MutableStateFlow(false)

    fun verifySourcesInSettings(ids: List<String>) {
        if (restoringBackupV2) return
        val now = System.nanoTime() / 1_000_000L
        // Each call probes at most 25 distinct ids. Any beyond that are ignored.
        ids.distinct().take(25).forEach { id ->
            if (id.isBlank()) return@forEach
            if (serverProbeJobs[id]?.isActive == true) return@forEach
            // Skip sources probed within the last two minutes.
            val last = serverProbeAt[id]
            // Times are monotonic milliseconds. With last = 1_000, a call at 60_000 is skipped
            // (59_000 elapsed) and one at 121_000 probes again. A negative difference does not
            // skip.
            if (last != null && now - last in 0 until 120_000) return@forEach
            // Stamped before launching, so failed or cancelled probes also start the two-minute
            // wait.
            serverProbeAt[id] = now
            val job = viewModelScope.launch(Dispatchers.IO) {
                serverProbeGate.withPermit {
                    fun setState(ok: Boolean, error: String?) { serverState.update { it + (id to serverVerificationLabel(ok, false, error)) } }
                    serverState.update { it + (id to "A verificar servidor") }
                    val metrics = TransferMetrics()
                    val stalkerMetrics = StalkerMetrics()
                    val startedMs = System.currentTimeMillis()
                    val startedNs = System.nanoTime()
                    var detail = ""
                    var outcome = "AVAILABLE"
                    fun report() {
                        val duration = (System.nanoTime() - startedNs) / 1_000_000
                        serverReports[id] = startedMs to
                            "Verificação de servidor · " + java.time.Instant.ofEpochMilli(startedMs) +
                            " | estado=$outcome | duração=${duration}ms | HTTP=${metrics.httpCode} | pedidos=${metrics.httpRequests} | sem actualização de catálogo. $detail"
                    }
                    try {
                        withTimeout(12_000) {
                            verifyServer(repository, id, metrics, stalkerMetrics)
                        }
                        serverState.update { it + (id to serverVerificationLabel(true, false)) }
                    } catch (error: TimeoutCancellationException) {
                        detail = "Tempo limite excedido."
                        outcome = "FAILED"
                        setState(false, detail)
                    } catch (error: CancellationException) {
                        outcome = "CANCELLED"
                        serverState.update { it - id }
                        // Rethrown so cancellation still reaches the coroutine. The state entry is
                        // dropped above so "A verificar servidor" is not left showing.
                        throw error
                    } catch (error: Exception) {
                        outcome = "FAILED"
                        detail = CatalogRepository.safeError(error)
                        setState(false, detail)
                    } finally {
                        // Runs on every outcome, including cancellation, so the latest attempt
                        // always replaces the stored report.
                        report()
                    }
                }
            }
            serverProbeJobs[id] = job
            // The two-argument remove only clears the entry while it still maps to this job, so a
            // newer probe for the same id stays registered.
            job.invokeOnCompletion { serverProbeJobs.remove(id, job) }
        }
    }

    /**
     * Returns an empty string when there is no report or its start time is not strictly after
     * cutoff.
     */
    fun serverReport(source: String, cutoff: Long): String =
        serverReports[source]?.takeIf { it.first > cutoff }?.second ?: ""

    fun finishSwitching() {
        switching.value = false
    }

    companion object
}
