package pt.liga.iptv.playback

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pt.liga.iptv.LigaApplication
import pt.liga.iptv.MainActivity
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.stubs.panel.IptvPanel
import pt.liga.iptv.stubs.panel.PanelData
import pt.liga.iptv.ui.LigaViewModel
import pt.liga.iptv.ui.v2.launchLigaWith

/**
 * The player from the start (MainActivity on a television; a touch phone for the retry) against the stand-in panel's M3U list:
 * what ExoPlayer asks the panel for shows which stream is playing.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    // A channel can leave the panel after the list was synced, as it can on a real panel.
    private val channels = CopyOnWriteArrayList(PanelData.load().channels)
    private val panel = PanelData.load().let {
        IptvPanel(PanelData(it.stalker, it.xtream, it.categories, channels, it.movies, it.series, it.schedule))
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    // The wait moves the main looper and the clock on, so the view model's hand-offs and the player's
    // own timers run while the panel is watched.
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); condition() }

    private fun streamRequests(path: String) = panel.requests.count { it.first.startsWith(path) }

    private fun playerOf(view: View): Player? =
        (view as? PlayerView)?.player ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { playerOf(group.getChildAt(it)) } }

    /** Adds the panel's M3U list and waits for its first channel, as SourceDialog hands it on. */
    private fun launch(tv: Boolean = true, body: (ActivityScenario<MainActivity>, LigaViewModel) -> Unit) =
        compose.launchLigaWith(tv, { SourceConfig(Protocol.M3U, "${it.origin}/playlist.m3u") }, panel) { body(it.scenario, it.vm) }

    @Test
    fun channelUpAndPictureInPictureActionsReachThePlayer() = launch { scenario, vm ->
        compose.onAllNodesWithText("Liga Notícias").onFirst().performClick()
        waitFor { streamRequests("/hls/live/101/") > 0 }
        // The live bar hides by itself; a tap brings it back.
        if (compose.onAllNodesWithText("Canal seguinte ›").fetchSemanticsNodes().isEmpty()) {
            compose.onNodeWithTag("player-live-tap-surface").performClick()
        }
        compose.onNodeWithText("Canal seguinte ›").performClick()
        waitFor { streamRequests("/hls/live/102/") > 0 }
        assertEquals("Liga Informação 24", vm.playback.value?.row?.name)

        // What the picture-in-picture window's remote actions hand to the screen.
        scenario.onActivity { it.pipHandler!!(MainActivity.PIP_TOGGLE) }
        scenario.onActivity { assertFalse(playerOf(it.window.decorView)!!.playWhenReady) }
        scenario.onActivity { it.pipHandler!!(MainActivity.PIP_NEXT) }
        waitFor { streamRequests("/hls/live/103/") > 0 }
        assertEquals("Liga Desporto", vm.playback.value?.row?.name)
    }

    @Test
    fun closingAMovieSavesThePositionItThenResumesFrom() = launch { scenario, vm ->
        val app = RuntimeEnvironment.getApplication() as LigaApplication
        // The app's one DataStore outlives a test in this JVM: resuming is on, as on a new install.
        runBlocking { app.preferences.setResume(true) }
        val movie = runBlocking { vm.feeds.value.map { it.generation }.distinct().flatMap { app.database.dao().page(it, 0, 50) } }.first { it.kind == "MOVIE" }
        scenario.onActivity { vm.openDetail(movie) }
        compose.onNodeWithText("Reproduzir").performClick()
        waitFor { streamRequests("/hls/vod/") > 0 }
        // As on the native controls: once the player knows the movie's length, pause and seek.
        val player = { lateinit var p: Player; scenario.onActivity { p = playerOf(it.window.decorView)!! }; p }
        waitFor { player().duration > 0 }
        player().run { pause(); seekTo(3_000) }
        // The remote's Back closes the player.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor { vm.playback.value == null }
        compose.onNodeWithText("Reproduzir").performClick()
        waitFor { vm.playback.value?.request != null }
        assertEquals(3_000L, vm.playback.value?.resumePosition)
    }

    @Test
    fun aFailingStreamShowsTheRetryThatPlaysItAgain() = launch(tv = false) { _, vm ->
        val channel = channels.removeAt(0)
        compose.onAllNodesWithText("Liga Notícias").onFirst().performClick()
        waitFor { compose.onAllNodesWithText("Repetir").fetchSemanticsNodes().isNotEmpty() }
        val failed = vm.playback.value?.trace
        channels.add(0, channel)
        val before = streamRequests("/hls/live/101/")
        // A touch on a live channel's "Repetir" reaches it through the live tap layer beneath.
        compose.onNodeWithText("Repetir").performClick()
        waitFor { streamRequests("/hls/live/101/") > before && compose.onAllNodesWithText("Repetir").fetchSemanticsNodes().isEmpty() }
        assertFalse(vm.playback.value?.trace === failed)
    }
}
