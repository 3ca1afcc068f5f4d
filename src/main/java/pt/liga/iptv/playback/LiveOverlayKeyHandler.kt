package pt.liga.iptv.playback

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Key handler for the live player. It only reads the guide, channels and options flags, and only
 * writes overlay visibility and the interaction counter.
 */
internal class LiveOverlayKeyHandler(
    private val showGuideDelegate: MutableState<Boolean>,
    private val showChannelsDelegate: MutableState<Boolean>,
    private val showOptionsDelegate: MutableState<Boolean>,
    private val liveOverlayVisibleDelegate: MutableState<Boolean>,
    private val liveInteractionDelegate: MutableIntState
) : (KeyEvent) -> Boolean {
    private val showGuide by showGuideDelegate
    private val showChannels by showChannelsDelegate
    private val showOptions by showOptionsDelegate
    private var liveOverlayVisible by liveOverlayVisibleDelegate
    private var liveInteraction by liveInteractionDelegate

    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down events count, and none while the guide, channels or options panel is open.
        if (
            event.type == KeyEventType.KeyDown &&
            !showGuide &&
            !showChannels &&
            !showOptions
        ) {
            // Center/Enter opens the overlay only while it is hidden; while it
            // is shown, any key press counts as interaction.
            if (
                !liveOverlayVisible &&
                (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter)
            ) {
                liveOverlayVisible = true
                liveInteraction++
                return true
            }
            if (liveOverlayVisible) liveInteraction++
        }
        // Returning false passes the key on to focused controls, so only the press that opens the
        // overlay is consumed.
        return false
    }
}
