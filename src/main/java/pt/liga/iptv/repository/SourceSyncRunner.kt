/*
 * Runs full, list-only or EPG catalogue syncs per source on a background IO scope, keeping at most
 * one job per source in a map whose check, insert and removal all synchronise on that map.
 * schedule opens a refresh request for non-EPG syncs, clears the source's old failure, creates a
 * lazy job, records it, attaches cleanup and only then starts it. Errors are published per source
 * in the failures state flow. The cancel methods stop jobs; the joining variants wait for them and
 * then finish refresh requests.
 */
package pt.liga.iptv.repository

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Schedules catalogue synchronisation per source, with at most one job per
 * source at a time, per-task cancellation and joinAll() boundaries, and
 * records the failure of each source.
 */
class SourceSyncRunner(
    private val repository: CatalogRepository,
) {
    /**
     * SupervisorJob keeps one source's failing job from cancelling the scope and the other
     * sources' jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobs = ConcurrentHashMap<String, Job>()
    private val mutableFailures = MutableStateFlow<Map<String, String>>(emptyMap())
    val failures: StateFlow<Map<String, String>> = mutableFailures.asStateFlow()

    fun schedule(
        source: String,
        epg: Boolean = false,
        list: Boolean = false,
        retryUnsupported: Boolean = false,
    ): Boolean {
        if (source.isBlank()) return false
        // A second schedule for a source returns false until the completion handler removes the
        // first job.
        synchronized(jobs) {
            if (jobs.containsKey(source)) return false
            if (!epg) repository.requestRefresh(source)
            mutableFailures.update { it - source }
            val started = AtomicBoolean(false)
            // A lazy start ensures the job is in the map and has its handler before its block can
            // run and finish; otherwise it could finish first and leave a stale entry.
            val job = scope.launch(start = CoroutineStart.LAZY) {
                // Tells the completion handler whether the block, and its finally, ever ran.
                started.set(true)
                try {
                    if (epg) {
                        val outcome = repository.syncEpg(source)
                        if (outcome != CatalogRepository.EpgSyncOutcome.COMPLETED) {
                            mutableFailures.update { it + (source to "EPG: ${outcome.name}") }
                        }
                    } else if (list) {
                        repository.syncList(source, retryUnsupported)
                    } else {
                        repository.sync(source, true, retryUnsupported)
                    }
                } catch (cancelled: CancellationException) {
                    // Rethrown so that cancellation is not recorded as a failure.
                    throw cancelled
                } catch (error: Exception) {
                    mutableFailures.update {
                        it + (source to CatalogRepository.safeError(error))
                    }
                } finally {
                    if (!epg) repository.finishRefreshRequest(source)
                }
            }
            jobs[source] = job
            // A lazy job cancelled before its block ran never reached the
            // `finally` above, so the refresh request is finished here instead.
            job.invokeOnCompletion {
                // EPG jobs opened no refresh request, so they only need removal; remove(source,
                // job) leaves any newer job for the source untouched.
                if (started.get() || epg) {
                    synchronized(jobs) { jobs.remove(source, job) }
                } else {
                    scope.launch {
                        try {
                            repository.finishRefreshRequest(source)
                        } finally {
                            // In finally, so the entry is removed even if finishing the request
                            // throws.
                            synchronized(jobs) { jobs.remove(source, job) }
                        }
                    }
                }
            }
            job.start()
            return true
        }
    }

    fun cancel(source: String) {
        jobs[source]?.cancel()
    }

    fun cancelAll() {
        jobs.values.toList().forEach(Job::cancel)
    }

    suspend fun cancelAndJoin(source: String) {
        val job = jobs[source]
        job?.cancelAndJoin()
        repository.finishRefreshRequest(source)
    }

    suspend fun cancelAllAndJoin() {
        // A snapshot fixes which jobs are cancelled, joined and finished, even as completed jobs
        // remove themselves from the map.
        val active = jobs.toMap()
        active.values.forEach(Job::cancel)
        active.values.joinAll()
        active.keys.forEach { source -> repository.finishRefreshRequest(source) }
    }
}
