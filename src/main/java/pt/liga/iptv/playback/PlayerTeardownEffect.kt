package pt.liga.iptv.playback

import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import pt.liga.iptv.providers.PlaybackIntent
import pt.liga.iptv.providers.PlaybackTrace
import pt.liga.iptv.ui.LigaViewModel
import pt.liga.iptv.ui.PlaybackState

internal class PlayerTeardownEffect(
    private val mainHandler: Handler,
    private val state: PlaybackState,
    private val player: ExoPlayer,
    private val trace: PlaybackTrace,
    private val intention: PlaybackIntent,
    private val vm: LigaViewModel,
    private val listener: AnalyticsListener,
) : DisposableEffectResult {
    override fun dispose() {
        // A null token removes every pending callback and message on this handler, not only those
        // this effect posted.
        mainHandler.removeCallbacksAndMessages(null)
        state.request?.also {
            // Position is saved only while the traced item is still loaded, so another item's
            // position is never recorded for this request.
            if (player.currentMediaItem?.mediaId == trace.id) {
                intention.rememberPosition(player.currentPosition)
                vm.saveProgress(state.row, player.currentPosition)
            }
        }
        // Detached last, after the final position has been read.
        player.removeAnalyticsListener(listener)
    }
}
