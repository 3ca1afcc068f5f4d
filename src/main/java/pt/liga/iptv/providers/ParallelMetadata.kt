/*
 * Coroutine context element, looked up through its Key companion, that carries shared counters: a
 * volatile peakActive plus atomic reductions and waiting.
 */
package pt.liga.iptv.providers

import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ParallelMetadata : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<ParallelMetadata>
    @Volatile var peakActive = 0; val reductions = AtomicInteger(); val waiting = AtomicInteger()
}
