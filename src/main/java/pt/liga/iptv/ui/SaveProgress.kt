package pt.liga.iptv.ui

import kotlinx.coroutines.Job

import pt.liga.iptv.persistence.ContentEntity

/**
 * Stores the playback position of the row, after the previous write has finished.
 */
internal suspend fun saveProgress(previous: Job?, model: LigaViewModel, row: ContentEntity, position: Long) {
    // Wait for the previous write so positions are stored in order.
    previous?.join()
    // Also runs after a cancelled or failed previous job, because join does not rethrow its
    // failure.
    model.repository.played(row, position)
}
