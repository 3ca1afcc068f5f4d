package pt.liga.iptv.repository

import pt.liga.iptv.providers.ParallelMetadata

private suspend fun CatalogRepository.updateWaitingStatus(
    source: String,
    parallelContext: ParallelMetadata,
    result: ModuleResult,
) {
    // Any positive waiting count sets the flag, and zero clears it.
    journal(source)?.stalker?.waiting = parallelContext.waiting.get() > 0
    if (journal(source)?.stalker?.waiting == true) {
        setStatus(
            source,
            SyncStatus(
                providerId = source,
                status = "A aguardar limite do portal",
                receivedEntries = result.episodesReceived,
            ),
        )
    }
    // Saved even when not waiting, so a cleared flag persists too.
    journal(source)?.save()
}
