package pt.liga.iptv.repository

internal class CatalogRepositoryIntegralImporter(
    private val catalogRepository: CatalogRepository
) : (String) -> SyncJournal {
    /**
     * Each call returns the repository's journal for the named source.
     */
    override fun invoke(sourceName: String): SyncJournal {
        return catalogRepository.journal(sourceName)
    }
}
