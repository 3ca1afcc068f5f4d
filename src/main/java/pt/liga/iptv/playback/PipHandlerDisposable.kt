package pt.liga.iptv.playback

import androidx.compose.runtime.DisposableEffectResult
import pt.liga.iptv.MainActivity

internal class PipHandlerDisposable(
    private val mainActivity: MainActivity?
) : DisposableEffectResult {
    /**
     * Clears the handler and switches picture-in-picture fully off when the player leaves.
     */
    override fun dispose() {
        mainActivity?.setPipHandler(null)
        mainActivity?.configurePip(enabled = false, present = false, playing = false, autoEnter = false)
    }
}
