package pt.liga.iptv.ui

import pt.liga.iptv.backup.BackupPayloadV1

/**
 * Playback, guide and detail state are cleared before the repository is replaced.
 */
internal suspend fun LigaViewModel.restoreConfirmedBackupReplacement(payload: BackupPayloadV1) {
    closeSeries()
    closeDetail()
    playback.value = null
    guideProgrammesByChannel.value = emptyMap()
    nowPlaying.value = emptyMap()
    upNext.value = emptyMap()
    epgAvailable.value = false
    miniEpgRequested.clear()
    repository.replaceFromBackupV2(payload)
    preferences.applyRestoredBackup(payload.preferences)
    // A blank saved last source falls back to the first restored source, or to empty when none
    // exist.
    selection.value = BrowseSelection(
        source = payload.preferences.lastSource.takeIf { it.isNotBlank() }
            ?: payload.sources.firstOrNull()?.id.orEmpty(),
        destination = Destination.TV,
    )
    listInUse.value = false
    serverState.value = emptyMap()
    serverReports.clear()
    message.value =
        "Backup restaurado por substituição. Actualize as listas para reconstruir os catálogos."
}
