package pt.liga.iptv.repository

// Referência a CatalogRepository.setStatus usada pelo importador integral.
internal class CatalogRepositoryIntegralImporterSetStatus(private val receiver: Any?) : (String, SyncStatus?) -> Unit {
  /**
   * The receiver must be a CatalogRepository, or the cast throws.
   */
  override fun invoke(p1: String, p2: SyncStatus?) {
    (receiver as CatalogRepository).setStatus(p1, p2)
  }
}
