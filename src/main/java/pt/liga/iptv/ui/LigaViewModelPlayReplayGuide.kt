package pt.liga.iptv.ui

import java.util.concurrent.CancellationException
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.playback.mergePlayerGuideRows
import pt.liga.iptv.providers.PlaybackTrace

private suspend fun LigaViewModel.replayGuide(
    channel: ContentEntity,
    trace: PlaybackTrace,
) {
    try {
        val cachedGuide = repository.guide(channel)
        // Merges only while this trace's playback is still current, so a newer playback keeps its
        // guide.
        if (playback.value?.trace?.id == trace.id) {
            guide.value = mergePlayerGuideRows(guide.value, cachedGuide)
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        // Failures leave the current guide unchanged.
    }
}
