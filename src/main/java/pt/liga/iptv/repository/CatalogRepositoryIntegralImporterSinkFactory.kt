package pt.liga.iptv.repository

import pt.liga.iptv.domain.Module

// Referência a CatalogRepository.integralSinkFactory usada pelo importador integral.
internal class CatalogRepositoryIntegralImporterSinkFactory(private val receiver: Any?) : (String, Module, Boolean) -> IntegralStalkerSinkFactory {
  /**
   * Arguments pass through in order; a receiver that is not a CatalogRepository throws on the
   * cast.
   */
  override fun invoke(p1: String, p2: Module, p3: Boolean): IntegralStalkerSinkFactory = (receiver as CatalogRepository).integralSinkFactory(p1, p2, p3)
}
