package pt.liga.iptv.repository

import androidx.room.withTransaction
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import pt.liga.iptv.domain.Module
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.Provider
import pt.liga.iptv.persistence.LigaDao
import pt.liga.iptv.persistence.LigaDatabase
import pt.liga.iptv.providers.M3uProvider
import pt.liga.iptv.providers.StalkerProvider

/** Holds per-source sync state and refresh requests, and recovers interrupted syncs. */
class SyncCoordinator(
    private val db: LigaDatabase,
    private val providers: Map<Protocol, Provider>,
    internal val generations: GenerationStore,
) {
    private val dao = db.dao()

    class SourceSyncState {
        @Volatile
        var journal: SyncJournal? = null
        val mutex = Mutex()

        @Volatile
        var obsolete: Set<String> = emptySet()
    }

    private val states = ConcurrentHashMap<String, SourceSyncState>()
    val importSlots = Semaphore(2) // at most two concurrent imports
    val epgSlots = Semaphore(1) // at most one concurrent EPG task

    /**
     * getOrPut on a ConcurrentMap keeps a single instance, so all callers share one mutex and
     * journal per source.
     */
    fun state(source: String): SourceSyncState = states.getOrPut(source) { SourceSyncState() }

    fun journal(source: String): SyncJournal? = state(source).journal

    fun obsolete(source: String): Set<String> = state(source).obsolete

    private val mutableStatus = MutableStateFlow<SyncStatus?>(null)

    /** Latest status across all sources. */
    val status = mutableStatus.asStateFlow()

    private val mutableStatuses = MutableStateFlow<Map<String, SyncStatus>>(emptyMap())

    /** Status of each source is independent; publishing one source must not overwrite another. */
    val statuses = mutableStatuses.asStateFlow()

    private val requested = MutableStateFlow<Set<String>>(emptySet())
    private val queued = MutableStateFlow<Set<String>>(emptySet())

    /** Sources with a pending or running refresh request. */
    val requestedSources = requested.asStateFlow()

    /** Set once interrupted syncs have been recovered. */
    @Volatile
    var recovered: Boolean = false
        private set

    private val recoveryMutex = Mutex()

    fun currentStatus(source: String): SyncStatus? = mutableStatuses.value[source]

    fun setStatus(source: String, status: SyncStatus?) {
        mutableStatuses.update { if (status == null) it - source else it + (source to status) }
        // Clearing one source falls back to another source's status in map order, or null once no
        // source has a status left.
        mutableStatus.value = if (status == null) mutableStatuses.value.values.firstOrNull() else status
    }

    fun isRequested(source: String) = source in requested.value

    fun requestRefresh(source: String) {
        requested.update { it + source }
        queued.update { it + source }
    }

    /** Removes the source from the queue once its import has started. */
    fun markImportStarted(source: String) = queued.update { it - source }

    /**
     * Runs in an IO/non-cancellable context so the cleanup completes even when the caller is cancelled.
     */
    suspend fun finishRefreshRequest(source: String) = withContext(NonCancellable + Dispatchers.IO) {
        // A request that never started is recorded as a failure for every module.
        if (source in queued.value) db.withTransaction {
            // All modules are marked failed in one transaction, so none is left half-updated.
            Module.entries.forEach {
                generations.recordFailure(source, it.name, "Actualização cancelada antes de iniciar; cache anterior preservada e não actualizada.")
            }
        }
        // The staging request feed is removed whether or not the import ever started.
        dao.deleteFeed(source, "STAGING:REQUEST")
        queued.update { it - source }; requested.update { it - source }
    }

    suspend fun recoverInterruptedSyncs() = withContext(Dispatchers.IO) { ensureRecovered() }

    suspend fun ensureRecovered() {
        if (recovered) return
        recoveryMutex.withLock {
            // Checked again under the lock so callers that waited while recovery ran return
            // without running it a second time.
            if (recovered) return
            recoverLocked()
            // Set only after recoverLocked returns, so if recovery throws, the next call tries
            // again.
            recovered = true
        }
    }

    private suspend fun recoverLocked() {
        // Running attempts plus persisted requests that are not pending in memory count as interrupted.
        val interrupted = (dao.runningAttemptSources() + dao.requestedAttemptSources().filterNot { it in requested.value }).distinct()
        db.withTransaction {
            dao.cleanOrphanContents()
            dao.cleanOrphanCategories()
            dao.cleanOrphanProgrammes()
            dao.cleanOrphanPortalPages()
            dao.interruptAttempts(System.currentTimeMillis())
            dao.interruptSeriesMetadata()
            interrupted.forEach { dao.deleteFeed(it, "STAGING:REQUEST") }
            // Only feeds that have a generation and no error yet get this message. Feeds already
            // carrying an error keep it.
            interrupted.forEach { source -> dao.moduleFeeds(source).filter { it.generation.isNotBlank() && it.error.isBlank() }.forEach { dao.saveFeed(it.copy(error = "Actualização interrompida. Mostram-se apenas snapshots já validados; actualize a fonte manualmente.")) } }
        }
        // Provider cleanup runs after the database transaction has committed.
        providers.values.filterIsInstance<M3uProvider>().forEach { it.cleanup() }
        providers.values.filterIsInstance<StalkerProvider>().forEach { it.cleanup() }
    }
}
