package pt.liga.iptv.repository

internal suspend fun CatalogRepository.markWaitingStatus(source: String) {
    // Skipped when journal(source) returns null.
    journal(source)?.save()
    // Status changes only when stalker.waiting is exactly true.
    if (journal(source)?.stalker?.waiting == true) setStatus(source, SyncStatus(source, "A aguardar limite do portal", 0))
}
