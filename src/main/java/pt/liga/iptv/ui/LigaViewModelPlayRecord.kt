package pt.liga.iptv.ui

import java.util.concurrent.CancellationException
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.providers.PlaybackTrace

private suspend fun LigaViewModel.recordPlayback(row: ContentEntity, trace: PlaybackTrace) {
    try {
        repository.markPlayed(row)
        // HISTORY is marked only when markPlayed succeeds.
        trace.mark(PlaybackTrace.Stage.HISTORY)
    } catch (cancelled: CancellationException) {
        // Cancellation propagates instead of showing the history message.
        throw cancelled
    } catch (_: Exception) {
        // A history failure only shows a message; playback goes on.
        message.value = "Reprodução iniciada; não foi possível actualizar o histórico."
    }
}
