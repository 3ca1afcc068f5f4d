package pt.liga.iptv.repository

/** Moves the journal into the processing phase. */
private class ProcessingPhase(private val journal: SyncJournal) {
    suspend operator fun invoke() {
        // Same phase name BuildImportReports sets before verifying the cache.
        journal.phase("processamento")
    }
}
