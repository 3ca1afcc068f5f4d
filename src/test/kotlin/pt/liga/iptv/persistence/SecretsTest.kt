package pt.liga.iptv.persistence

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.liga.iptv.stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SecretsTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    // As LigaApplication builds it.
    private fun box(name: String = "cache-key-v2") = CacheSecretBox(SecretBox(), File(context.noBackupFilesDir, name))

    @Test
    fun sealedConfigOpensAgainAfterRestartWithTheKeyFileKept() {
        val config = """{"protocol":"XTREAM","endpoint":"http://panel.test","username":"u","password":"p"}"""
        val sealed = box().seal(config)
        val playback = box().sealPlayback("""{"url":"http://panel.test/live/u/p/1.ts"}""")
        // The endpoint host must not appear in the sealed text.
        assertFalse(sealed.contains("panel.test"))

        // A new process: new boxes over the same key file.
        assertEquals(config, box().open(sealed))
        // open also reads what sealPlayback produced, so one open serves both kinds of sealed
        // value.
        assertEquals("""{"url":"http://panel.test/live/u/p/1.ts"}""", box().open(playback))
        // Another key file holds another key.
        assertThrows(AEADBadTagException::class.java) { box("other-key").open(sealed) }
    }
}
