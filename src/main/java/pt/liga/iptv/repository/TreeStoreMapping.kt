package pt.liga.iptv.repository

import pt.liga.iptv.domain.CatalogItem
import pt.liga.iptv.persistence.ContentEntity

/**
 * A bound reference, so every mapping goes through this repository instance's toItem.
 */
internal fun treeStoreMapping(repository: CatalogRepository): suspend (ContentEntity) -> CatalogItem =
    repository::toItem
