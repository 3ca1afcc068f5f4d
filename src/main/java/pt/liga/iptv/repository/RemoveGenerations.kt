package pt.liga.iptv.repository

import pt.liga.iptv.domain.Module

/** Undoes every staged generation. */
private class RemoveGenerations(
    private val generations: Map<Module, String>,
    private val importer: M3uCatalogImporter
) {
    /**
     * Removes each staged generation; an empty map does nothing.
     */
    suspend operator fun invoke() {
        for (generation in generations.values) importer.generationStore.removeGeneration(generation)
    }
}
