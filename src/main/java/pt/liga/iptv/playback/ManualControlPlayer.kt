package pt.liga.iptv.playback

import androidx.compose.runtime.State
import androidx.media3.common.ForwardingPlayer
import androidx.media3.exoplayer.ExoPlayer
import pt.liga.iptv.providers.PlaybackTrace
import pt.liga.iptv.ui.PlaybackState

internal class ManualControlPlayer(
    private val player: ExoPlayer,
    private val latestState: State<PlaybackState>
) : ForwardingPlayer(player) {
    override fun play() = setPlayWhenReady(true)
    override fun pause() = setPlayWhenReady(false)
    /**
     * Play and pause go through the intention. The player takes the intention's playWhenReady,
     * which may differ from the requested value.
     */
    override fun setPlayWhenReady(value: Boolean) {
        latestState.value.intention.manual(value)
        player.playWhenReady = latestState.value.intention.playWhenReady
        latestState.recordSnapshot(player, PlaybackTrace.Event.MANUAL)
    }
}
