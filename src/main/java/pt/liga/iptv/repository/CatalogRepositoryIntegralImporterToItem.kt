package pt.liga.iptv.repository

import pt.liga.iptv.domain.CatalogItem
import pt.liga.iptv.persistence.ContentEntity

// Referência a CatalogRepository.toItem usada pelo importador integral.
internal class CatalogRepositoryIntegralImporterToItem(private val receiver: Any?) : suspend (ContentEntity) -> CatalogItem {
  /**
   * The cast runs on every call, so a receiver that is not a CatalogRepository fails only when
   * invoked.
   */
  override suspend fun invoke(p1: ContentEntity): CatalogItem = (receiver as CatalogRepository).toItem(p1)
}
