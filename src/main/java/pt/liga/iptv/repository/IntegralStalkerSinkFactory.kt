/*
 * Builds a flushing catalog sink for one generation, with an optional row limit.
 */
package pt.liga.iptv.repository

import pt.liga.iptv.providers.ProcessingMetrics

fun interface IntegralStalkerSinkFactory {
    fun create(generation: String, maxRows: Int?, aggregate: ProcessingMetrics): FlushingCatalogSink
}
