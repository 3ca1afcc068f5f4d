/*
 * Checks that Preferences values survive a new instance over the same context, and that the EPG
 * URL is trimmed when saved. It also checks that a restore whose last source is 257 characters
 * long throws without changing any setting.
 */
package pt.liga.iptv.persistence

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.liga.iptv.backup.BackupPreferencesV1

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PreferencesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun settingsAndLastSourceComeBackAndAnOversizedRestoreChangesNothing() = runBlocking {
        val first = Preferences(context)
        // Before any write, resumePlayback reads true.
        assertTrue(first.resumePlayback.first())
        first.selectSource("s1")
        first.setResume(false)
        first.setDefaultEpgUrl("  http://epg.test/guide.xml  ")

        val again = Preferences(context)
        assertEquals("s1", again.lastSource.first())
        assertEquals(false, again.resumePlayback.first())
        assertEquals("http://epg.test/guide.xml", again.defaultEpgUrl.first())

        assertThrows(IllegalArgumentException::class.java) {
            // After the failed restore, lastSource still reads s1 and hideAdult still reads false,
            // so the length check runs before anything is written.
            runBlocking { again.applyRestoredBackup(BackupPreferencesV1("s".repeat(257), true, true, "")) }
        }
        assertEquals("s1", again.lastSource.first())
        assertEquals(false, again.hideAdult.first())
    }
}
