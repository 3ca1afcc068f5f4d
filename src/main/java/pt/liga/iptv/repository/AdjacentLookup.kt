package pt.liga.iptv.repository

import pt.liga.iptv.persistence.ContentEntity

private class AdjacentLookup(
    private val repository: CatalogRepository,
    private val row: ContentEntity,
    private val next: Boolean,
    private val hideAdult: Boolean,
) {
    /**
     * Finds the neighbour of row by ordinal within row's own generation, with hideAdult passed to
     * the query.
     */
    suspend operator fun invoke(): ContentEntity? =
        if (next) repository.dao.next(row.generation, row.ordinal, hideAdult)
        else repository.dao.previous(row.generation, row.ordinal, hideAdult)
}
