/*
 * Drives MainActivity's update dialog against an update server publishing one APK with version
 * code 3300 and name 1.0-rc.4. dialogAfterTheCheck must run first in each test: it builds the APK,
 * starts the app, registers free space for the cache directory, and then moves the compose clock 8
 * s ahead so the check fires. Actualizar starts a download that ends in a verification error,
 * while Agora não closes the dialog and leaves the update available.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs
import pt.liga.iptv.LigaApplication
import pt.liga.iptv.stubs.standInReleaseApk

/** MainActivity's "Atualização disponível" dialog after its silent check 8 s from start. */
@RunWith(RobolectricTestRunner::class)
class TvUpdateDialogTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val dir = TemporaryFolder()
    private lateinit var liga: LigaStart
    /**
     * Read through the application so that the test sees the same LigaUpdates the activity drives.
     */
    private val updates get() = ApplicationProvider.getApplicationContext<LigaApplication>().updates

    @After fun stop() = liga.close()

    private lateinit var apk: java.io.File

    private fun dialogAfterTheCheck() {
        apk = standInReleaseApk(dir.root, 3300, "1.0-rc.4")
        liga = LigaStart(tv = true, release = apk)
        // Free space is registered for the cache directory after launch but before the clock is
        // advanced to the check.
        ShadowStatFs.registerStats(ApplicationProvider.getApplicationContext<LigaApplication>().cacheDir, 100_000, 100_000, 100_000)
        compose.onNodeWithText("Atualização disponível").assertDoesNotExist()
        // The dialog is absent before this; advancing the main clock by 8000 ms lets the delayed
        // check start.
        compose.mainClock.advanceTimeBy(8_000)
        compose.waitFor("Atualização disponível", 30_000)
        compose.onNodeWithText("Versão 1.0-rc.4", substring = true).assertExists()
        compose.onNodeWithText("Correcções de estabilidade na reprodução e no guia.", substring = true).assertExists()
    }

    @Test
    fun actualizarStartsTheDownloadThatStopsAtTheSignerCheck() {
        dialogAfterTheCheck()
        compose.click("Actualizar")
        compose.onNodeWithText("Atualização disponível").assertDoesNotExist()
        // The whole APK came in with its size and SHA-256; verification then refuses the stand-in build.
        compose.waitUntil(60_000) { updates.state.value.phase == "error" }
        // receivedBytes equal to the file's length shows that the whole APK was read.
        assertEquals(apk.length(), updates.state.value.receivedBytes)
        // The step names the check that failed; not ending in sha256 means the hash passed. The
        // step also serves as the assert's message.
        assertTrue(updates.state.value.step, updates.state.value.step.startsWith("erro-verificacao-") && !updates.state.value.step.endsWith("sha256"))
    }

    @Test
    fun agoraNaoClosesItWithoutDownloading() {
        dialogAfterTheCheck()
        compose.click("Agora não")
        compose.onNodeWithText("Atualização disponível").assertDoesNotExist()
        // A phase still at available shows that no download was started.
        assertEquals("available", updates.state.value.phase)
    }
}
