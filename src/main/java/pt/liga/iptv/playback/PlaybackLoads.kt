/*
 * Keeps separate totals for manifest loads and media loads. started and completed add to those
 * totals until freeze stops all counting, and report formats the totals as a Portuguese status
 * line. Every method synchronizes on the instance, so loader callbacks and the reader see
 * consistent counts.
 */
package pt.liga.iptv.playback

/** Counts manifest and media loads until frozen, for a report of what happened before the first frame. */
internal class PlaybackLoads {
    private class Totals {
        var started = 0
        var completed = 0
        var millis = 0L
        var bytes = 0L
    }

    private val manifest = Totals()
    private val media = Totals()
    private var frozen = false

    @Synchronized
    fun started(isManifest: Boolean) {
        if (!frozen) {
            (if (isManifest) manifest else media).started += 1
        }
    }

    @Synchronized
    fun completed(isManifest: Boolean, millis: Long, bytes: Long) {
        // Loads that finish after freeze are ignored, even if they started before it.
        if (frozen) return
        (if (isManifest) manifest else media).also {
            it.completed += 1
            // Negative durations or sizes count as zero, so they never lower the totals.
            it.millis += millis.coerceAtLeast(0L)
            it.bytes += bytes.coerceAtLeast(0L)
        }
    }

    @Synchronized
    fun freeze() {
        // Nothing clears this flag, so later report calls keep showing the frozen counts.
        frozen = true
    }

    @Synchronized
    fun report(): String =
        "Antes do primeiro fotograma · loads concluídos/iniciados: manifesto " +
            "${manifest.completed}/${manifest.started} (${manifest.millis}ms, " +
            "${manifest.bytes}bytes); media ${media.completed}/${media.started} " +
            "(${media.millis}ms, ${media.bytes}bytes). Transferências ainda abertas " +
            "não têm duração/bytes finais."
}
