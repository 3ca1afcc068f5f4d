package pt.liga.iptv.repository

import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.providers.StalkerProvider

internal suspend fun CatalogRepository.loadMovieSynopsis(row: ContentEntity): String {
    if (row.kind != "MOVIE") return ""
    if (row.description.isNotBlank()) return row.description
    // A row no longer in its generation gets no remote lookup.
    if (!dao.contentExists(row.generation, row.id)) return ""
    var source = config(row.sourceId)
    val provider = providers.getValue(source.protocol)
    // O Stalker precisa de uma sessão autenticada antes de pedir a sinopse.
    if (provider is StalkerProvider) source = provider.session(source)
    // The result is trimmed and capped at 3000 characters; an empty string means no synopsis.
    return provider.movieSynopsis(source, toItem(row)).trim().take(3000)
}
