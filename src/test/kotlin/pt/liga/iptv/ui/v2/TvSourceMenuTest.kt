/*
 * Tests the TV shell's Menu with two sources, and with a list converted from the panel. synced
 * waits until the channel list shows and the view model has no requested sources and no sync
 * status. The first test checks the active source and the source count, that refreshing sends a
 * player_api.php request to the panel, that choosing the other source by its tag switches to it,
 * and that Listas opens the lists section of Settings. The second adds the panel's get.php export,
 * checks that its first sync stores it as Xtream, and checks that a refresh completes.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pt.liga.iptv.LigaApplication
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.ui.Destination
import pt.liga.iptv.ui.SettingsSection

/** "Menu" on the TV shell: the active source, its refresh, another source, the settings entries. */
@RunWith(RobolectricTestRunner::class)
class TvSourceMenuTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var liga: LigaStart

    @After fun stop() = liga.close()

    /**
     * Both waits are needed, because the channel list can show before the sync ends.
     */
    private fun synced() {
        compose.waitFor("Liga Notícias")
        compose.waitUntil(60_000) { liga.vm.requestedSources.value.isEmpty() && liga.vm.syncStatus.value == null }
    }

    @Test
    fun menuShowsTheActiveSourceRefreshesItSwitchesSourceAndOpensSettings() {
        liga = LigaStart(tv = true)
        // Each source is added once the one before has synced.
        liga.vm.addSource("Lista da sala", SourceConfig(Protocol.M3U, "${liga.panel.origin}/playlist.m3u")) {}
        compose.waitFor("LIGA · Lista da sala")
        synced()
        // Kept to find this source's menu entry by its tag and to compare against the selection
        // later.
        val list = liga.vm.selection.value.source
        liga.addXtream()
        compose.waitFor("LIGA · Painel")
        synced()

        compose.click("Menu")
        compose.onNodeWithText("Fonte activa").assertExists()
        compose.onNodeWithText("2 fontes").assertExists()
        compose.onNodeWithTag("source-menu-active-source").assert(hasText("Painel"))
        // Counts the requests so far, so that the check below looks only at those made after the
        // click.
        val asked = liga.panel.requests.size
        compose.click("Actualizar esta fonte")
        // Each request is a pair whose first element is the path; any player_api.php call after
        // the click passes.
        compose.waitUntil(10_000) { liga.panel.requests.drop(asked).any { it.first == "/player_api.php" } }
        // The menu is closed after the refresh is asked for.
        compose.onNodeWithText("Fonte activa").assertDoesNotExist()

        compose.click("Menu")
        compose.onNodeWithTag("source-menu-active-source").performClick()
        // Source entries are tagged with the source's id, the value kept in list.
        compose.onNodeWithTag("source-menu-source-$list").performClick()
        compose.waitFor("LIGA · Lista da sala")
        assertEquals(list, liga.vm.selection.value.source)

        compose.click("Menu")
        compose.click("Listas")
        compose.waitFor("Adicionar lista")
        assertEquals(Destination.SETTINGS, liga.vm.selection.value.destination)
        assertEquals(SettingsSection.LISTS, liga.vm.settingsSection.value)
    }

    @Test
    fun aPanelListConvertedToXtreamRefreshesFromThePanel() {
        liga = LigaStart(tv = true)
        val account = liga.panel.data.xtream.accounts.first()
        // The M3U link is the panel's get.php with the account's username and password and type
        // m3u_plus.
        liga.vm.addSource("Exportada", SourceConfig(Protocol.M3U, "${liga.panel.origin}/get.php?username=${account.username}&password=${account.password}&type=m3u_plus")) {}
        // The first sync converts it (the view model answers the conversion itself).
        synced()
        val source = liga.vm.selection.value.source
        val repository = (RuntimeEnvironment.getApplication() as LigaApplication).repository
        // The stored config now carries the Xtream protocol and the panel's origin, not the
        // get.php link.
        assertEquals(Protocol.XTREAM to liga.panel.origin, runBlocking { repository.config(source) }.let { it.protocol to it.endpoint })
        // Reads the source's sync attempts once per call; index 0 is taken as the latest.
        val attempts = { runBlocking { repository.attempts(source).first() } }
        val converted = attempts()[0].id

        compose.click("Menu")
        compose.click("Actualizar esta fonte")
        // An attempt with a new id that is no longer RUNNING marks the refresh as finished, and
        // the assert then requires COMPLETED.
        compose.waitUntil(60_000) { attempts()[0].let { it.id != converted && it.status != "RUNNING" } }
        assertEquals("COMPLETED", attempts()[0].status)
    }
}
