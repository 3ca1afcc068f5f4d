package pt.liga.iptv.playback

import android.content.pm.ActivityInfo
import androidx.media3.ui.AspectRatioFrameLayout

/** Display policies for the player. */
internal object PlayerDisplayPolicy {
    /**
     * Phones follow the sensor fully while video plays and otherwise leave the orientation
     * unspecified. Larger screens and Android TV get no orientation override.
     */
    fun orientation(
        isTelevision: Boolean,
        smallestScreenWidthDp: Int,
        playbackActive: Boolean,
    ): Int? {
        // A smallest width of 600dp or more counts as a large screen. Null means leave the
        // orientation untouched.
        if (isTelevision || smallestScreenWidthDp >= 600) return null
        return if (playbackActive) {
            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        } else {
            // Lets the system decide the orientation again.
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    /** Zooms live video to fill the frame when requested; otherwise fits it. */
    fun resizeMode(isLive: Boolean, fillLiveFrame: Boolean): Int =
        if (isLive && fillLiveFrame) {
            // Keeps the aspect ratio and crops the edges to fill the view.
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        } else {
            // Keeps the aspect ratio and letterboxes so the whole frame stays visible.
            AspectRatioFrameLayout.RESIZE_MODE_FIT
        }

    /** Maps a display crop mode name to Media3's matching resize mode. */
    fun resizeMode(mode: String): Int =
        when (mode) {
            "fill", "zoom" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            "stretch" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }

    /** "zoom" magnifies slightly beyond "fill" cropping. */
    fun zoomFactor(mode: String): Float =
        if (mode == "zoom") 1.15f else 1f
}
