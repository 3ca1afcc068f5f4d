package pt.liga.iptv.providers

import kotlin.jvm.internal.Ref

private suspend fun StalkerRow.emitRowTimed(metrics: StalkerMetrics?, module: String, stage: String, emit: suspend (StalkerRow) -> Unit, value: Ref.LongRef) {
    metrics?.operation("$module.$stage")?.let { it.rows++ }
    val started = System.nanoTime()
    // The row is counted before emit, and its time is added even if emit throws.
    try { emit(this) } finally { value.element += System.nanoTime() - started }
}
