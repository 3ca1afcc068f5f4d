package pt.liga.iptv.playback

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.media3.common.Player

internal class PipPlayingListener(
    private val pipPlayingDelegate: MutableState<Boolean>
) : Player.Listener {
    private var pipPlaying by pipPlayingDelegate

    /**
     * Mirrors playWhenReady rather than isPlaying, so a buffering stall still counts as playing.
     */
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        pipPlaying = playWhenReady
    }
}
