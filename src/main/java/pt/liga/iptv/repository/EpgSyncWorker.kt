/*
 * Runs the EPG refresh as a WorkManager job. Each run reads the source list once, syncs only the
 * sources whose guide is stale, and asks WorkManager to retry the whole run if any sync was
 * rate-limited. The companion object queues this job either as a unique six-hourly job or as a
 * unique one-off run with a delay.
 */
package pt.liga.iptv.repository

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import pt.liga.iptv.LigaApplication

/** Periodic loop that refreshes stale EPG guides of every source. */
class EpgSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // If the context is not a LigaApplication, the run fails and is not retried.
        val app = applicationContext as? LigaApplication ?: return Result.failure()
        val repo = app.repository
        // first() takes a single snapshot of the source flow and does not keep watching it.
        val sources = app.database.dao().sources().first()
        var rateLimited = false
        for (source in sources) {
            try {
                // Sources that are not stale are skipped, and an exception from one source is
                // swallowed so the remaining sources still sync.
                if (!repo.isEpgStale(source.id)) continue
                when (repo.syncEpg(source.id)) {
                    CatalogRepository.EpgSyncOutcome.RATE_LIMITED -> rateLimited = true
                    CatalogRepository.EpgSyncOutcome.COMPLETED,
                    CatalogRepository.EpgSyncOutcome.FAILED,
                    -> Unit
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the catch below does not swallow a stop request from
                // WorkManager.
                throw e
            } catch (_: Exception) {
            }
        }
        // FAILED outcomes still count as success. A single RATE_LIMITED source reruns every stale
        // source, with exponential backoff starting at 60 seconds.
        return if (rateLimited) Result.retry() else Result.success()
    }

    companion object {
        private const val PERIODIC_NAME = "liga-epg-autonomous"

        fun schedule(context: Context) {
            val wm = WorkManager.getInstance(context)
            val constraints =
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            // KEEP leaves an already queued job with this name untouched, so repeated calls do not
            // restart its six-hour period.
            wm.enqueueUniquePeriodicWork(
                PERIODIC_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(EpgSyncWorker::class.java, 6, TimeUnit.HOURS)
                    .setConstraints(constraints)
                    .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        60,
                        TimeUnit.SECONDS,
                    )
                    .build(),
            )
        }

        fun syncNow(context: Context, retryAfterSeconds: Long = 0) {
            val wm = WorkManager.getInstance(context)
            // A negative value such as -5 becomes 0, which means no initial delay.
            val delay = retryAfterSeconds.coerceAtLeast(0)
            // REPLACE cancels a pending one-off run with this name, so the delay from the latest
            // call is the one used.
            wm.enqueueUniqueWork(
                "liga-epg-autonomous-now",
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequest.Builder(EpgSyncWorker::class.java)
                    .setInitialDelay(delay, TimeUnit.SECONDS)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build(),
                    )
                    .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        60,
                        TimeUnit.SECONDS,
                    )
                    .build(),
            )
        }
    }
}
