package pt.liga.iptv.providers

/** Holds the current request phase alongside optional transfer metrics. */
internal class RequestTrace(val metrics: TransferMetrics? = null) {
    /**
     * Volatile so a phase set on one thread is seen by the thread reading it.
     */
    @Volatile
    var phase = "ligacao"
}
