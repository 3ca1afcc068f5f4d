package pt.liga.iptv.repository

import kotlinx.coroutines.CoroutineScope

private class RecoverUnreferencedGeneration(
    private val importer: IntegralStalkerImporter,
    private val recoveryGeneration: String
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The generation is kept while any feed still references it.
        if (importer.dao.feedReferences(recoveryGeneration) == 0) {
            importer.generationStore.removeGeneration(recoveryGeneration)
        }
    }
}
