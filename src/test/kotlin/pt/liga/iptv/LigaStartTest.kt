package pt.liga.iptv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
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
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LigaStartTest {
    private val panel = IptvPanel()
    private val identity = IdentityServer()
    private val portal = PortalServer(identity)
    private val updates = UpdateServer(null)

    @After
    fun stop() {
        listOf(updates, portal, identity, panel).forEach { it.close() }
    }

    @Test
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
}
