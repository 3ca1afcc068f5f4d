/*
 * Opens Settings from the TV menu, toggles resume playback twice and steps through the settings
 * tabs by their tags. Each toggle is checked at both ends: the button label flips, and the value
 * read back from the application's preferences flow matches it. resumeOn sets the preference to
 * true before each test, so the first button is expected to read "Desactivar retoma", and the test
 * ends with it true again.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.liga.iptv.LigaApplication
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.SourceConfig

/** Settings from the TV shell's menu: general, lists, devices and advanced sections; a toggled setting kept in Preferences. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    // The app's DataStore lives as long as the test JVM: resume starts on here and is left on.
    private val preferences = ApplicationProvider.getApplicationContext<LigaApplication>().preferences

    /**
     * runBlocking waits for the write to finish before the test launches the activity, so the
     * screen starts with resume on.
     */
    @Before fun resumeOn() = runBlocking { preferences.setResume(true) }

    @Test
    fun settingsSectionsOpenFromTheMenuAndASettingIsKept() = compose.launchLigaWith(tv = true, { SourceConfig(Protocol.XTREAM, it.origin, username = "liga", password = "segredo-1") }) {
        compose.onNodeWithText("Menu").performClick()
        compose.onNodeWithTag("source-menu-settings-general").performClick()
        compose.awaitText("Reprodução")
        compose.onNodeWithText("Desactivar retoma").performClick()
        compose.awaitText("Activar retoma")
        // first() reads the flow's value once; false here shows that the click reached the stored
        // preference and did not only change the label.
        assertFalse(runBlocking { preferences.resumePlayback.first() })
        compose.onNodeWithText("Activar retoma").performClick()
        compose.awaitText("Desactivar retoma")
        assertTrue(runBlocking { preferences.resumePlayback.first() })

        // Each tab is reached by its tag, and each awaited text belongs to that section.
        compose.onNodeWithTag("settings-tab-lists").performClick()
        compose.awaitText("Adicionar lista")
        compose.onNodeWithText("Painel da sala", substring = true).assertExists()
        compose.onNodeWithTag("settings-tab-devices").performClick()
        compose.awaitText("Cópias locais")
        compose.onNodeWithTag("settings-tab-advanced").performClick()
        compose.awaitText("Copiar diagnóstico")
    }
}
