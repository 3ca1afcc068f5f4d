/*
 * Coroutine context element that carries metrics, transfer counters and a suspend checkpoint hook
 * to code running in that context, looked up through Key.
 */
package pt.liga.iptv.providers

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal class StalkerObservation(
    val metrics: StalkerMetrics,
    val transfer: TransferMetrics,
    val checkpoint: suspend () -> Unit = {},
) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<StalkerObservation>
}
