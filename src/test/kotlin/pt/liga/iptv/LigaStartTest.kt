package pt.liga.iptv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import pt.liga.iptv.ui.LigaViewModel
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.stubs.AndroidKeyStoreStandIn
import pt.liga.iptv.stubs.IdentityServer
import pt.liga.iptv.stubs.PortalServer
import pt.liga.iptv.stubs.UpdateServer
import pt.liga.iptv.stubs.panel.IptvPanel

/**
 * The start (README): LigaApplication and MainActivity under Robolectric, with the stand-ins for the
 * code's hosts; the screen is written to target/liga-start-<device>.png. -Dliga.device=touch starts
 * it on a phone-sized touch device, otherwise on a television.
 */
@RunWith(RobolectricTestRunner::class)
class LigaStartTest {
    private val panel = IptvPanel()
    private val identity = IdentityServer()
    private val portal = PortalServer(identity)
    private val updates = UpdateServer(null)

    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun stop() {
        listOf(updates, portal, identity, panel).forEach { it.close() }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startShowsTheMainScreen() {
        val device = System.getProperty("liga.device", "tv")
        RuntimeEnvironment.setQualifiers(
            if (device == "touch") "w411dp-h891dp-port-xxhdpi" else "w960dp-h540dp-land-television-xhdpi",
        )
        AndroidKeyStoreStandIn.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.application is LigaApplication)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val view = activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        File("target/liga-start-$device.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Stand-in panel: ${panel.origin}; screen: target/liga-start-$device.png")
    }

    /** From the start: a source on the stand-in panel is added through the screen, synced, and a channel plays. */
    @Test
    fun sourceIsAddedSyncedAndAChannelPlays() {
        RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television-xhdpi")
        AndroidKeyStoreStandIn.install()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // What SourceDialog's "Guardar" hands on (the form itself: SourceDialogTest).
            scenario.onActivity { ViewModelProvider(it)[LigaViewModel::class.java].addSource("Lista da sala", SourceConfig(Protocol.M3U, "${panel.origin}/playlist.m3u")) {} }
            compose.waitUntil(60_000) { compose.onAllNodesWithText("Liga Notícias").fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodesWithText("Liga Notícias").onFirst().performClick()
            // The condition idles the main looper itself: the view model hands the resolved link to the
            // screen there, and a wait on the panel alone would leave that queue standing.
            compose.waitUntil(30_000) { compose.waitForIdle(); panel.requests.any { it.first.startsWith("/hls/live/101/") } }
            val stream = panel.requests.first { it.first.startsWith("/hls/live/101/") }
            assertEquals("LigaPlayer/1.0", stream.second.getFirst("User-Agent"))
        }
    }
}
