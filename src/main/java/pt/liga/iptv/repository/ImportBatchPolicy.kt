/*
 * Decides when an import batch is flushed: at hard row or byte limits, or when a memory-pressure
 * check reports pressure.
 */
package pt.liga.iptv.repository

class ImportBatchPolicy(
    private val maxRows: Int,
    private val maxBytes: Long,
    private val pressureRows: Int = 500,
    private val sampleStride: Int = 64
) {
    init {
        require(maxRows > 0 && maxBytes > 0 && pressureRows > 0 && sampleStride > 0)
    }

    // Past the pressure threshold, memory pressure is only sampled every sampleStride rows.
    fun shouldFlush(rows: Int, bytes: Long, underPressure: () -> Boolean): Boolean {
        if (rows >= maxRows || bytes >= maxBytes) return true
        // With the defaults, the check runs at rows 500, 512, 576, 640 and so on, and rows 501 to
        // 511 skip it.
        return rows >= pressureRows &&
            (rows == pressureRows || rows % sampleStride == 0) &&
            underPressure()
    }
}
