package pt.liga.iptv.repository

import pt.liga.iptv.persistence.DiagnosticClearEntity

private class ClearDiagnosticsWriter(
    private val repository: CatalogRepository,
    private val source: String,
) {
    /**
     * Deletes the source's attempts, then records when this clear happened.
     */
    suspend operator fun invoke() {
        repository.dao.deleteAttempts(source)
        repository.dao.saveDiagnosticClear(DiagnosticClearEntity(source, System.currentTimeMillis()))
    }
}
