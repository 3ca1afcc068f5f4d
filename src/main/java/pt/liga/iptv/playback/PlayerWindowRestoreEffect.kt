package pt.liga.iptv.playback

import android.os.Build
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerWindowRestoreEffect(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val player: ExoPlayer,
    private val originalKeepScreenOn: Boolean,
    private val window: Window,
    private val originalCutoutMode: Int,
    private val controller: WindowInsetsControllerCompat,
    private val originalSystemBarsBehavior: Int,
) : DisposableEffectResult {
    override fun dispose() {
        // Observer goes first so no lifecycle event reaches the player after release().
        lifecycle.removeObserver(observer)
        player.release()
        // The flag is cleared only if it was off before playback, so a screen that already kept
        // itself on stays that way.
        if (!originalKeepScreenOn) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Cutout mode exists from API 28; assigning attributes back applies the restored mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) window.attributes =
            window.attributes.also { it.restoreDisplayCutoutMode(originalCutoutMode) }
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Restores the saved bar behaviour before showing the bars again.
        controller.systemBarsBehavior = originalSystemBarsBehavior
        controller.show(WindowInsetsCompat.Type.systemBars())
    }
}
