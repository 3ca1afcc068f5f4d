package pt.liga.iptv.repository

import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.SourceConfig

suspend fun CatalogRepository.editSourceData(
    source: String,
    name: String,
    config: SourceConfig
) {
    // An unknown source fails before anything is saved.
    val previous = dao.source(source) ?: throw ProviderFailure(
        ProviderFailure.Reason.INVALID_CONFIG
    )
    val entity = sourceConfigs.revisedRow(previous, name, config)
    dao.saveSource(entity)
    // Categories left over from an earlier import are read once and then cleared
    val pending = dao.portalCategories(source).filter { row ->
        row.module.startsWith("IMPORT:")
    }
    pending.map { row ->
        row.module
    }.distinct().forEach { module ->
        dao.deletePortalModule(source, module)
    }
    // Blank ids are skipped, and distinct ensures a generation shared by several import rows is
    // removed once.
    pending.map { row ->
        row.generation
    }.filter { value ->
        value.isNotBlank()
    }.distinct().forEach { generation ->
        generationStore.removeGeneration(generation)
    }
    // Only STAGING-prefixed feeds are dropped, each with its generation.
    dao.sourceFeeds(source).filter { row ->
        row.module.startsWith("STAGING:")
    }.forEach { row ->
        if (row.generation.isNotBlank()) {
            generationStore.removeGeneration(row.generation)
        }
        dao.deleteFeed(source, row.module)
    }
}
