package pt.liga.iptv.repository

import pt.liga.iptv.domain.Module

/**
 * Records one failure against every module:
 * undo whatever staged, then store the error returned by [CatalogRepository.safeError].
 */
private class RecordImportFailures(
    private val generations: Map<Module, String>,
    private val importer: M3uCatalogImporter,
    private val exception: Exception,
    private val source: String
) {
    suspend operator fun invoke() {
        // Staged generations are undone first so no partial import survives the failure.
        for (generation in generations.values) importer.generationStore.removeGeneration(generation)
        val error = CatalogRepository.safeError(exception)
        // Every module gets the same error, even modules that staged nothing.
        Module.entries.forEach { module ->
            importer.generationStore.recordFailure(source, module.name, error)
        }
    }
}
