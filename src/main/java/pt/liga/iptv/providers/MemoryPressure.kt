package pt.liga.iptv.providers

/** Reports memory pressure as active for 60 seconds after the last signal. */
internal object MemoryPressure {
    @Volatile
    private var until = System.nanoTime()

    fun signal() {
        until = System.nanoTime() + 60_000_000_000L
    }

    /**
     * Subtracting before comparing stays correct even if nanoTime wraps.
     */
    fun active() = System.nanoTime() - until < 0
}
