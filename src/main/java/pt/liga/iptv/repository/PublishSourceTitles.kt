package pt.liga.iptv.repository

private suspend fun CatalogRepository.publishSourceTitles(source: String) {
    // Throws NullPointerException if no row exists for this source.
    val current = dao.source(source)!!
    val configRevision = current.configurationRevision
    publishStalkerTitles(source, configRevision)
}
