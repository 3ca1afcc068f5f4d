/*
 * Limits how many fetches run at once and how closely they start, and adapts both to provider
 * congestion. run waits in acquire for a free slot, the spacing gap and any block window, then
 * runs the fetch. Afterwards settle updates the shared state under the same mutex. Congestion
 * halves the limit, widens the gap and may block new starts, while a streak of successes raises
 * the limit by one and shrinks the gap. epoch tags each start, so fetches begun before the latest
 * congestion do not count toward growth.
 */
package pt.liga.iptv.providers

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import pt.liga.iptv.domain.ProviderFailure

class AdaptivePortal(private val maximum: Int = 14, private val initialGapMs: Long = 250) {
    init {
        require(maximum in 1..14)
        require(initialGapMs >= 0)
    }

    private val mutex = Mutex()
    private var limit = 1
    private var active = 0
    private var successes = 0
    private var next = 0L
    private var blockedUntil = 0L
    private var rateLimited = false
    /**
     * Incremented on each congestion, and acquire returns its current value so settle can tell
     * whether a fetch started before the latest reduction.
     */
    private var epoch = 0L
    /**
     * With the default 250 ms this is 125, the lowest gap used once rate limiting has been seen.
     */
    private val recoveryGapMs = maxOf(50L, initialGapMs / 2)
    private var gap = initialGapMs
    @Volatile
    var reductions = 0
        private set
    @Volatile
    var peakActive = 0
        private set
    @Volatile
    var currentLimit = 1
        private set

    private suspend fun acquire(observed: ParallelMetadata?): Long {
        while (true) {
            val wait = mutex.withLock {
                val now = System.nanoTime() / 1_000_000
                // A block ending more than a minute away fails at once rather than waiting. The
                // seconds round up, so 60 001 ms left gives 61.
                if (blockedUntil - now > 60_000) {
                    throw ProviderFailure(
                        ProviderFailure.Reason.RATE_LIMIT,
                        429,
                        retryAfterSeconds = (blockedUntil - now + 999) / 1_000
                    )
                }
                val runtime = Runtime.getRuntime()
                // Under memory pressure, or with more than three quarters of the maximum heap in
                // use, the limit is capped at 2 and the success streak restarts.
                val pressured = MemoryPressure.active() ||
                    (runtime.totalMemory() - runtime.freeMemory()) > runtime.maxMemory() * 3 / 4
                if (pressured) {
                    limit = minOf(limit, 2)
                    currentLimit = limit
                    successes = 0
                }
                if (active < limit && now >= next && now >= blockedUntil) {
                    active += 1
                    peakActive = maxOf(peakActive, active)
                    observed?.let { it.peakActive = maxOf(it.peakActive, active) }
                    next = now + gap
                    return epoch
                }
                // Polls every 10 ms while all slots are busy, and otherwise waits until the later
                // of next and blockedUntil. The wait stays between 5 and 100 ms, and the mutex is
                // released before the delay.
                val delayMs = when {
                    active >= limit -> 10L
                    else -> maxOf(next, blockedUntil) - now
                }
                maxOf(5L, delayMs).coerceAtMost(100L)
            }
            delay(wait)
        }
    }

    private suspend fun recordCadence(started: Long) {
        val observed = currentCoroutineContext()[StalkerObservation]
        observed?.metrics?.let { it.cadenceMs += (System.nanoTime() - started) / 1_000_000 }
    }

    private suspend fun settle(error: Throwable?, observed: ParallelMetadata?, scheduled: Long) =
        mutex.withLock {
            active -= 1
            val failure = error as? ProviderFailure
            val congestion = failure?.reason == ProviderFailure.Reason.RATE_LIMIT ||
                failure?.reason == ProviderFailure.Reason.TIMEOUT ||
                failure?.httpCode == 503
            if (congestion) {
                // Once set, rateLimited is never cleared, so recovery stays slower for the life of
                // this object.
                if (failure?.reason == ProviderFailure.Reason.RATE_LIMIT || failure?.httpCode == 429) {
                    rateLimited = true
                }
                epoch += 1
                limit = maxOf(1, limit / 2)
                successes = 0
                val floor = if (rateLimited) recoveryGapMs else initialGapMs
                // For example, gap 250 with rateLimited gives max(125, 500) = 500. Repeated
                // congestion keeps doubling it up to 2000.
                gap = maxOf(floor, gap * 2).coerceAtMost(2_000L)
                reductions += 1
                observed?.reductions?.incrementAndGet()
                // Without a retry-after value, a 503 blocks for 2 s and other congestion adds no
                // block. Retry-after is capped at one day.
                val delayS = failure?.retryAfterSeconds ?: if (failure?.httpCode == 503) 2L else 0L
                blockedUntil = maxOf(blockedUntil, System.nanoTime() / 1_000_000 +
                    delayS.coerceAtMost(86_400L) * 1_000)
            } else if (error == null && scheduled == epoch &&
                System.nanoTime() / 1_000_000 >= blockedUntil
            ) {
                successes += 1
                // Growth needs 24 successes in the current epoch after any rate limit, and 8
                // otherwise. A gap of 500 then becomes max(125, 375) = 375, while without rate
                // limiting a gap of 10 or less drops to 0.
                val target = if (rateLimited) 24 else 8
                if (successes >= target) {
                    limit = minOf(maximum, limit + 1)
                    gap = if (rateLimited) maxOf(recoveryGapMs, gap * 3 / 4)
                        else if (gap > 10) gap * 3 / 4 else 0L
                    successes = 0
                }
            }
            currentLimit = limit
        }

    suspend fun <T> run(observation: ParallelMetadata? = null, fetch: suspend () -> T): T {
        val requested = System.nanoTime()
        val scheduled = try {
            acquire(observation)
        } catch (error: Throwable) {
            // Cadence includes time spent waiting for a slot, even when acquire throws.
            recordCadence(requested)
            throw error
        }
        recordCadence(requested)
        var outcome: Throwable? = null
        try {
            return fetch()
        } catch (error: Throwable) {
            outcome = error
            // NonCancellable lets a cancelled or failed fetch still release its slot. The finally
            // block settles only successful calls, because failures were already settled here.
            withContext(NonCancellable) { settle(error, observation, scheduled) }
            throw error
        } finally {
            if (outcome == null) withContext(NonCancellable) {
                settle(null, observation, scheduled)
            }
        }
    }
}
