/*
 * Paces and retries HTTP reads against Stalker portals, grouping requests by scheme, host and
 * port. read chooses the path from the coroutine context: with ParallelMetadata present, requests
 * pass through a shared AdaptivePortal gate for that host; otherwise they queue on a per-host Lane
 * whose mutex serialises them and whose interval adapts to success and rate limiting. Both paths
 * first honour the transport's cooldown for the URL, then retry DNS failures and, when recover is
 * set, rate limits and 503 responses carrying Retry-After, up to maxRetries. Wait and response
 * times go into StalkerObservation metrics when the context carries them.
 */
package pt.liga.iptv.providers

import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl
import pt.liga.iptv.domain.ProviderFailure

/**
 * Calendário partilhado de cada portal Stalker.
 *
 * Fora de uma operação paralela, cada host mantém uma pista sequencial
 * independente do caminho HTTP. Dentro de uma operação paralela, o controlador
 * adaptativo passa a governar a concorrência.
 */
class PortalCadence(
    private val http: HttpTransport,
    private val intervalMs: Long = 250L,
    /** Não esperar por um cooldown maior que isto: falhar depressa {@link ProviderFailure.Reason#RATE_LIMIT}. */
    private val maxWaitMs: Long = 60_000L,
    /** Tempo total máximo de cooldown aceite numa mesma sincronização antes de falhar localmente. */
    private val maxTotalWaitMs: Long = 90_000L,
    private val maxRetries: Int = 2,
    /** Floor da cadência adaptativa de cada pista. */
    private val floorMs: Long = 50L,
) {
    /**
     * A configured interval between 1 and floorMs becomes the floor, so adaptation never pushes a
     * lane below what was asked for: intervalMs 30 with floorMs 50 gives 30, while intervalMs 0 or
     * 250 gives 50.
     */
    private val effectiveFloor: Long = if (intervalMs in 1..floorMs) intervalMs else floorMs

    /**
     * Runs after effectiveFloor is initialised, since Kotlin runs initialisers and init blocks in
     * declaration order.
     */
    init {
        require(floorMs >= 0)
        require(intervalMs >= 0)
    }

    /** Controladores adaptativos, criados pelas operações paralelas. */
    private val adaptive = ConcurrentHashMap<String, AdaptivePortal>()

    /** Pistas sequenciais por esquema, host e porta. */
    private val lanes = ConcurrentHashMap<String, Lane>()

    val configuredIntervalMs: Long
        get() = intervalMs

    /**
     * Executa [fetch] pelo calendário do portal, repetindo em falhas de DNS e, com [recover],
     * em limitação de pedidos ou em 503 com Retry-After. [action] etiqueta a operação nas
     * métricas; a espera de cooldown fica de fora do {@link StalkerMetrics#getResponseMs()}.
     */
    suspend fun <T> read(url: String, action: String?, recover: Boolean, fetch: suspend () -> T): T {
        val target = checkedUrl(url)
        val key = "${target.scheme}://${target.host}:${target.port}"
        val parallel = coroutineContext[ParallelMetadata.Key]
        return if (parallel != null) {
            // Under a race, getOrPut on a ConcurrentHashMap may build an extra AdaptivePortal, but
            // only one is kept and reused for the key.
            val gate = adaptive.getOrPut(key) { AdaptivePortal(initialGapMs = intervalMs) }
            readGated(url, action, recover, fetch, parallel, gate)
        } else {
            // The interval is seeded before the lane is stored, so no caller sees it at zero.
            val lane = lanes.getOrPut(key) { Lane().also { it.interval = intervalMs } }
            readLane(url, target, action, recover, fetch, lane)
        }
    }

    private suspend fun <T> readGated(
        url: String,
        action: String?,
        recover: Boolean,
        fetch: suspend () -> T,
        metadata: ParallelMetadata,
        gate: AdaptivePortal,
    ): T {
        var retries = 0
        var totalCooldownWaitMs = 0L
        while (true) {
            val cooldown = http.cooldownMillis(url)
            if (cooldown > 0) {
                // The reported retry-after rounds up to whole seconds: a 1500 ms cooldown gives
                // (1500 + 999) / 1000 = 2.
                if (!recover || cooldown > maxWaitMs || totalCooldownWaitMs + cooldown > maxTotalWaitMs) {
                    throw ProviderFailure(ProviderFailure.Reason.RATE_LIMIT, 429, null, null, null, (cooldown + 999) / 1000)
                }
                totalCooldownWaitMs += cooldown
                val observation = coroutineContext[StalkerObservation.Key]
                val stats = observation?.metrics?.operation(action)
                val waitStart = System.nanoTime()
                observation?.metrics?.waiting = true
                stats?.let { it.waits++ }
                // Counts coroutines of this parallel operation that are sitting in a cooldown; the
                // finally block decrements it even if the delay is cancelled.
                metadata.waiting.incrementAndGet()
                try {
                    observation?.checkpoint?.invoke()
                    delay(cooldown)
                } finally {
                    metadata.waiting.decrementAndGet()
                    // Metrics get the measured wait rather than the requested cooldown, though the
                    // total-wait budget counts the requested value.
                    val actual = (System.nanoTime() - waitStart) / 1_000_000
                    observation?.metrics?.let {
                        it.waiting = false
                        it.rateWaitMs += actual
                    }
                    stats?.let { it.waitMs += actual }
                }
            }
            val spanStart = System.nanoTime()
            try {
                return gate.run(metadata, fetch)
            } catch (failure: ProviderFailure) {
                val transientDns = failure.reason == ProviderFailure.Reason.NETWORK && failure.transportPhase == "dns"
                val serviceUnavailable = failure.reason == ProviderFailure.Reason.HTTP && failure.httpCode == 503 && failure.retryAfterSeconds != null
                // DNS failures in the transport's dns phase are retried whatever recover says;
                // rate limits and 503 with Retry-After are retried only when recover is true.
                val retriable = transientDns || (recover && (failure.reason == ProviderFailure.Reason.RATE_LIMIT || serviceUnavailable))
                if (!retriable || retries >= maxRetries) throw failure
                retries++
                coroutineContext[StalkerObservation.Key]?.metrics?.operation(action)?.let { it.repeats++ }
                // Rate-limit and 503 retries skip this backoff and go straight back to the
                // cooldown check at the top of the loop.
                if (transientDns) {
                    coroutineContext[StalkerObservation.Key]?.metrics?.let { it.dnsRetries++ }
                    val observation = coroutineContext[StalkerObservation.Key]
                    observation?.transfer?.phase("espera-dns")
                    val waitStart = System.nanoTime()
                    try {
                        // Backoff doubles per retry: 250 ms on the first retry, 500 ms on the
                        // second.
                        delay(250L shl (retries - 1))
                    } finally {
                        observation?.metrics?.let { it.dnsWaitMs += (System.nanoTime() - waitStart) / 1_000_000 }
                    }
                }
            } finally {
                // Runs for every attempt, successful or failed. Because it runs after the catch
                // block, responseMs here also includes any DNS backoff.
                coroutineContext[StalkerObservation.Key]?.metrics?.let { metrics ->
                    metrics.parallelPeak = maxOf(metrics.parallelPeak, metadata.peakActive)
                    metrics.parallelLimit = gate.currentLimit
                    metrics.parallelReductions = metadata.reductions.get()
                    val operation = metrics.operation(action)
                    operation.responseMs += (System.nanoTime() - spanStart) / 1_000_000
                }
            }
        }
    }

    private suspend fun <T> readLane(
        url: String,
        target: HttpUrl,
        action: String?,
        recover: Boolean,
        fetch: suspend () -> T,
        lane: Lane,
    ): T {
        // The lock is held across cooldowns, cadence pauses, retries and backoff, so each host
        // lane carries only one request at a time.
        lane.mutex.withLock {
            val observation = coroutineContext[StalkerObservation.Key]
            val stats = observation?.metrics?.operation(action)
            var retries = 0
            var totalCooldownWaitMs = 0L
            var repeated = false
            while (true) {
                // Só esta pista espera.
                val cooldown = http.cooldownMillis(url)
                if (cooldown > 0) {
                    // Unlike the gated path, this path also fails when maxRetries is zero, or when
                    // the cooldown waited over the whole observation would pass maxTotalWaitMs.
                    if (!recover || maxRetries == 0 || retries > maxRetries || cooldown > maxWaitMs ||
                        totalCooldownWaitMs + cooldown > maxTotalWaitMs ||
                        (observation?.metrics?.rateWaitMs ?: 0L) + cooldown > maxTotalWaitMs
                    ) {
                        throw ProviderFailure(ProviderFailure.Reason.RATE_LIMIT, 429, null, null, "limite-pedidos", (cooldown + 999) / 1000)
                    }
                    observation?.metrics?.waiting = true
                    stats?.let { it.waits++ }
                    val waitStart = System.nanoTime()
                    try {
                        observation?.checkpoint?.invoke()
                        delay(cooldown)
                    } finally {
                        val waited = (System.nanoTime() - waitStart) / 1_000_000
                        observation?.metrics?.let {
                            it.waiting = false
                            it.rateWaitMs += waited
                        }
                        stats?.let { it.waitMs += waited }
                    }
                    totalCooldownWaitMs += cooldown
                }
                // Aguarda até ao próximo instante livre da pista.
                val waitMs = (lane.nextAt - System.nanoTime() / 1_000_000).coerceAtLeast(0L)
                if (waitMs > 0) {
                    val pauseStart = System.nanoTime()
                    try {
                        delay(waitMs)
                    } finally {
                        observation?.metrics?.let { it.cadenceMs += (System.nanoTime() - pauseStart) / 1_000_000 }
                    }
                }
                if (repeated) stats?.let { it.repeats++ }
                val span = System.nanoTime()
                try {
                    // If a parallel operation has already created a gate for this host, sequential
                    // reads also pass through it, with default metadata.
                    val gate = adaptive["${target.scheme}://${target.host}:${target.port}"]
                    val result = if (gate != null) gate.run(fetch = fetch) else fetch()
                    // Um pedido bem-sucedido aproxima o intervalo do mínimo.
                    lane.interval = maxOf(effectiveFloor, lane.interval * 9 / 10)
                    return result
                } catch (failure: ProviderFailure) {
                    val transientDns = failure.reason == ProviderFailure.Reason.NETWORK && failure.transportPhase == "dns"
                    val serviceUnavailable = failure.reason == ProviderFailure.Reason.HTTP && failure.httpCode == 503 && failure.retryAfterSeconds != null
                    val retriable = transientDns || (recover && (failure.reason == ProviderFailure.Reason.RATE_LIMIT || serviceUnavailable))
                    if (!retriable) throw failure
                    if (!transientDns) {
                        // Doubling is capped at 2000 ms, for example 250, 500, 1000, 2000. The cap
                        // comes after maxOf, so a floor above 2000 still ends at 2000.
                        lane.interval = maxOf(effectiveFloor, 2 * lane.interval).coerceAtMost(2000L)
                    }
                    // The interval has already grown at this point, so a failure that uses up the
                    // retry budget still slows the next caller.
                    if (retries >= maxRetries) throw failure
                    retries++
                    repeated = true
                    if (transientDns) {
                        observation?.metrics?.let { it.dnsRetries++ }
                        observation?.transfer?.phase("espera-dns")
                        val waitStart = System.nanoTime()
                        try {
                            delay(250L shl (retries - 1))
                        } finally {
                            observation?.metrics?.let { it.dnsWaitMs += (System.nanoTime() - waitStart) / 1_000_000 }
                        }
                    }
                } finally {
                    stats?.let { it.responseMs += (System.nanoTime() - span) / 1_000_000 }
                    // Set after every attempt, successful or failed, so the gap is measured from
                    // when the last response ended, not from when it was sent.
                    lane.nextAt = System.nanoTime() / 1_000_000 + lane.interval
                    observation?.checkpoint?.invoke()
                }
            }
        }
    }

    /**
     * Holds per-host pacing state. interval and nextAt are in milliseconds and change only while
     * mutex is held, apart from the seeding done before the lane is published.
     */
    private class Lane {
        var interval: Long = 0
        var nextAt: Long = 0
        val mutex = Mutex()
    }
}
