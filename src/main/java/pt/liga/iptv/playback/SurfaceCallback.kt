package pt.liga.iptv.playback

import android.view.SurfaceHolder
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import pt.liga.iptv.providers.PlaybackTrace
import pt.liga.iptv.ui.PlaybackState

/**
 * Records a surface snapshot on every surface lifecycle callback.
 */
internal class SurfaceCallback(
    private val latestState: State<PlaybackState>,
    private val player: ExoPlayer
) : SurfaceHolder.Callback {
    override fun surfaceCreated(h: SurfaceHolder) =
        latestState.recordSnapshot(player, PlaybackTrace.Event.SURFACE, available = true)

    override fun surfaceChanged(h: SurfaceHolder, format: Int, width: Int, height: Int) =
        latestState.recordSnapshot(player, PlaybackTrace.Event.SURFACE, available = h.surface.isValid)

    override fun surfaceDestroyed(h: SurfaceHolder) =
        latestState.recordSnapshot(player, PlaybackTrace.Event.SURFACE, available = false)
}
