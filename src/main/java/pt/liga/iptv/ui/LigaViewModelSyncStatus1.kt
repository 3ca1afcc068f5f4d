package pt.liga.iptv.ui

import pt.liga.iptv.repository.SyncStatus

/**
 * Gives null when the selected source has no entry in states.
 */
internal class LigaViewModelSyncStatus1 {
  // Looks up the sync status of the currently selected source.
  suspend operator fun invoke(selected: BrowseSelection, states: Map<String, SyncStatus>): SyncStatus? = states[selected.source]
}
