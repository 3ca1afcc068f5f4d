package pt.liga.iptv.repository

suspend fun CatalogRepository.deleteSourceData(source: String) {
    // Category rows are read first because their generation ids are needed to release generations,
    // and deleting the rows below would lose them.
    val categories = dao.portalCategories(source)
    categories.forEach {
        if (it.generation.isNotBlank()) generationStore.removePortalGeneration(it.generation)
        if (it.fallbackGeneration.isNotBlank()) generationStore.removePortalGeneration(it.fallbackGeneration)
    }
    dao.deletePortalCategories(source)
    dao.deleteDiagnosticClear(source)
    // Feed rows are likewise read before deleteFeeds removes them.
    dao.sourceFeeds(source).forEach {
        generationStore.removeGeneration(it.generation)
        dao.deleteProgrammes(it.generation)
    }
    dao.deleteM3uValidator(source)
    dao.deleteActivities(source)
    dao.deleteSeriesMetadata(source)
    dao.deleteFeed(source, xtreamSelector.marker)
    dao.deleteFeed(source, xtreamSelector.dismissedMarker)
    dao.deleteFeeds(source)
    dao.deleteAttempts(source)
    dao.deleteSource(source)
}
