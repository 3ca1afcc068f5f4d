/*
 * Picks how many catalogue categories load in parallel: the pending count, capped by module and
 * maximum heap.
 */
package pt.liga.iptv.repository

import pt.liga.iptv.domain.Module

internal object StalkerCatalogueConcurrencyPolicy {
    private const val mib = 1_048_576L

    fun workers(module: Module, pendingCategories: Int, maxHeapBytes: Long): Int {
        if (pendingCategories <= 0) return 0
        val memoryCap = when (module) {
            Module.LIVE -> 4
            Module.MOVIES -> when {
                maxHeapBytes >= 320L * mib -> 8
                maxHeapBytes >= 224L * mib -> 6
                else -> 4
            }
            Module.SERIES -> when {
                maxHeapBytes >= 224L * mib -> 4
                else -> 2
            }
        }
        // Example: MOVIES with a 256 MiB heap has a cap of 6, so 10 pending gives 6 workers and 3
        // pending gives 3.
        return minOf(pendingCategories, memoryCap)
    }
}
