/*
 * Builds the whole app for a test and drives the TV shell. LigaStart sets the screen qualifiers,
 * installs the keystore provider and then launches MainActivity, so the activity starts on that
 * configuration with the provider registered. It owns the identity, portal, update and panel
 * servers and closes them after the activity. waitFor and click are the helpers that the other
 * shell tests in this package also use. The tests here cover moving between destinations, now and
 * next with the category filter and favourites, and Recentes after a channel has played.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pt.liga.iptv.MainActivity
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.stubs.AndroidKeyStoreStandIn
import pt.liga.iptv.stubs.IdentityServer
import pt.liga.iptv.stubs.PortalServer
import pt.liga.iptv.stubs.UpdateServer
import pt.liga.iptv.stubs.panel.IptvPanel
import pt.liga.iptv.ui.Destination
import pt.liga.iptv.ui.LigaViewModel

/** The stand-ins and MainActivity as a device starts it ([tv] or a touch phone), over [release] from the update stand-in and [panel]. */
internal class LigaStart(tv: Boolean, release: java.io.File? = null, val panel: IptvPanel = IptvPanel()) : AutoCloseable {
    /**
     * Public so that tests can look up the devices it has issued.
     */
    val identity = IdentityServer()
    /**
     * Built over the identity server; the tests never reach it directly, and close shuts it down.
     */
    private val portal = PortalServer(identity)
    /**
     * A null release publishes no update, while the update dialog tests pass an APK file.
     */
    val updates = UpdateServer(release)
    val scenario: ActivityScenario<MainActivity>

    init {
        // The television qualifier on a 960x540 dp landscape screen gives the TV shell; the other
        // string is a 411x891 dp portrait phone.
        RuntimeEnvironment.setQualifiers(if (tv) "w960dp-h540dp-land-television-xhdpi" else "w411dp-h891dp-port-xxhdpi")
        AndroidKeyStoreStandIn.install()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * onActivity runs the block before returning, so vm is assigned here. ViewModelProvider hands
     * back the activity's LigaViewModel, the same instance on each read while the activity lives.
     */
    val vm: LigaViewModel get() {
        lateinit var vm: LigaViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[LigaViewModel::class.java] }
        return vm
    }

    /** The panel's Xtream account, added as the user's source. */
    fun addXtream() = vm.addSource("Painel", SourceConfig(Protocol.XTREAM, panel.origin, username = "liga", password = "segredo-1")) {}

    /**
     * The activity closes before the servers that it talks to.
     */
    override fun close() {
        scenario.close()
        listOf(updates, portal, identity, panel).forEach { it.close() }
    }
}

/**
 * Matches by substring and succeeds on one or more nodes, so a title repeated in several rows
 * passes. waitUntil throws once timeout milliseconds have passed.
 */
internal fun ComposeTestRule.waitFor(text: String, timeout: Long = 60_000) = waitUntil(timeout) {
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}

/**
 * onNodeWithText needs exactly one node with the whole text; with none, or with several, the click
 * fails.
 */
internal fun ComposeTestRule.click(text: String) = onNodeWithText(text).performClick()

@RunWith(RobolectricTestRunner::class)
class TvShellTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var liga: LigaStart

    @After fun stop() = liga.close()

    @Test
    fun railAndMenuMoveBetweenDestinations() {
        liga = LigaStart(tv = true)
        liga.addXtream()
        compose.waitFor("Liga Notícias")
        // Each destination is chosen only after "<" is clicked.
        compose.click("<")
        compose.click("Filmes")
        compose.waitFor("O Último Comboio")
        compose.click("<")
        compose.click("Séries")
        compose.waitFor("Marés Vivas")
        compose.click("<")
        compose.click("Guia e Replay")
        compose.waitFor("‹ TV")
        compose.click("‹ TV")
        compose.waitFor("Liga Notícias")
        compose.click("Menu")
        compose.click("Favoritos")
        compose.onNodeWithText("Favoritos").assertExists()
        assertEquals(Destination.FAVOURITES, liga.vm.selection.value.destination)
        // Voltar returns to the channel list, as the system back does.
        compose.click("Voltar")
        compose.waitFor("Liga Notícias")
        assertEquals(Destination.TV, liga.vm.selection.value.destination)
    }

    @Test
    fun channelsByCategoryShowNowAndNextAndAFavouriteShowsInFavoritos() {
        liga = LigaStart(tv = true)
        liga.addXtream()
        // Seconds, the same unit as the panel's programme start and stop.
        val now = System.currentTimeMillis() / 1000
        val guide = liga.panel.data.programmes().filter { it.channel.id == "101" }
        // Index of the programme airing now; current + 1 below needs a programme after it in the
        // guide.
        val current = guide.indexOfFirst { it.start <= now && now < it.stop }
        compose.waitFor("Liga Notícias")
        // The guide (EpgSyncWorker's job, here asked of the view model) comes in after the rows are
        // shown: they then show their now and next. It is asked again while the list's sync holds
        // the source.
        compose.waitUntil(60_000) {
            // True once an EPG feed has a generation; while it is false, each poll asks the view
            // model for the guide again.
            liga.vm.feeds.value.any { it.module == "EPG" && it.generation.isNotBlank() }.also { if (!it) liga.vm.refreshEpg() }
        }
        compose.waitFor(guide[current].title)
        compose.waitFor("A seguir: ${guide[current + 1].title}")
        compose.click("Desporto")
        compose.waitFor("Liga Golo")
        // The Desporto category hides the news channel.
        compose.onNodeWithText("Liga Notícias").assertDoesNotExist()

        // The clickable child of the Liga Desporto row, whose click is answered by "Favoritos
        // actualizados.".
        compose.onNode(hasClickAction() and hasParent(hasText("Liga Desporto"))).performClick()
        compose.waitFor("Favoritos actualizados.")
        compose.click("Menu")
        compose.click("Favoritos")
        compose.waitFor("Liga Desporto")
        // Liga Golo shares the category but was not made a favourite, so it is absent from
        // Favoritos.
        compose.onNodeWithText("Liga Golo").assertDoesNotExist()
    }

    @Test
    fun aPlayedChannelShowsInRecentes() {
        liga = LigaStart(tv = true)
        liga.addXtream()
        compose.waitFor("Liga Informação 24")
        compose.click("Liga Informação 24")
        // A non-null request shows that playback began, not only that a channel was chosen.
        compose.waitUntil(30_000) { liga.vm.playback.value?.request != null }
        // Back hides the live overlay, then closes the player.
        compose.waitUntil(10_000) {
            // Back is pressed only while playback is still set, so a late poll sends no extra back
            // press to the channel list.
            if (liga.vm.playback.value != null) liga.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()
            liga.vm.playback.value == null
        }
        compose.click("Menu")
        compose.click("Recentes")
        compose.waitFor("Liga Informação 24")
        // Recentes lists only the channel that was played.
        compose.onNodeWithText("Liga Notícias").assertDoesNotExist()
    }
}
