package pt.liga.iptv.repository

// Yields null when the source has no journal.
internal suspend fun CatalogRepository.finishCancelledEpg(source: String): Unit? =
    journal(source)?.finish("CANCELLED")?.let { Unit }
