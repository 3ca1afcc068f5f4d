package pt.liga.iptv.repository

import pt.liga.iptv.domain.Module

private suspend fun CatalogRepository.removeStaleRows(
    source: String,
    module: Module,
    internalModule: String,
    checkpoint: String,
) {
    // Read before the delete below, so each row's generation id is still known when it is removed
    // afterwards.
    val rows = dao.portalCategories(source).filter { it.module == internalModule }
    generationStore.discardStagedGlobal(source, module)
    dao.deletePortalModule(source, internalModule)
    rows.forEach { row ->
        if (row.generation.isNotBlank()) {
            generationStore.removeGeneration(row.generation)
        }
    }

    val checkpointRow = dao.feed(source, checkpoint)
    // Blank generations are skipped here, as for the category rows.
    checkpointRow?.generation?.takeIf { it.isNotBlank() }?.let { generationStore.removeGeneration(it) }
    dao.deleteFeed(source, checkpoint)

    if (module != Module.SERIES) return

    // Staged episode feeds only exist for the series module.
    dao.sourceFeeds(source)
        .filter { it.module.startsWith("STAGING:EPISODES:") }
        .forEach { feed ->
            dao.deleteFeed(source, feed.module)
            generationStore.removeGeneration(feed.generation)
        }
}
