package pt.liga.iptv.repository

// Referência a CatalogRepository.publishStalkerTitles usada pelo publicador integral.
internal class CatalogRepositoryIntegralPublisherPublish(private val receiver: Any?) : suspend (String, String) -> Unit {
  /**
   * Suspends until publishStalkerTitles returns; a null receiver throws on the cast.
   */
  override suspend fun invoke(p1: String, p2: String) {
    (receiver as
        CatalogRepository).publishStalkerTitles(p1, p2)
  }
}
