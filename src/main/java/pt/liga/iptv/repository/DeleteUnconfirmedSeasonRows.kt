package pt.liga.iptv.repository

import pt.liga.iptv.persistence.ContentEntity

/** Removes this generation's rows for the title that the season did not confirm. */
private suspend fun CatalogRepository.deleteUnconfirmedSeasonRows(
    generation: String,
    source: String,
    title: ContentEntity,
) {
    // Scoped by generation, source and title id, so other titles' rows stay.
    dao.deleteUnconfirmedSeasonRows(generation, source, title.id)
}
