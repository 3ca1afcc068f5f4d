package pt.liga.iptv.repository

/**
 * Only generationStore is touched for this stage; no dao call is made.
 */
private suspend fun IntegralStalkerImporter.runAcquireGlobalWindowed(
    stage: String
) {
    generationStore.removeGeneration(stage)
}
