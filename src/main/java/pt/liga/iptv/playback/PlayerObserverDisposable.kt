package pt.liga.iptv.playback

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerObserverDisposable(
    private val player: ExoPlayer,
    private val observer: PipPlayingListener
) : DisposableEffectResult {
    /**
     * Detaches the listener so a disposed screen stops receiving play-state updates.
     */
    override fun dispose() {
        player.removeListener(observer)
    }
}
