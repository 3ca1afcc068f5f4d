package pt.liga.iptv.ui.v2

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pt.liga.iptv.MainActivity
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.stubs.AndroidKeyStoreStandIn
import pt.liga.iptv.stubs.UpdateServer
import pt.liga.iptv.stubs.panel.IptvPanel
import pt.liga.iptv.ui.LigaViewModel

const val TV_DEVICE = "w960dp-h540dp-land-television-xhdpi"
const val TOUCH_DEVICE = "w411dp-h891dp-port-xxhdpi"

/**
 * MainActivity on [qualifiers] with [source] of the stand-in panel added through the view model the
 * activity made; [body] runs once the screen shows its channels.
 */
fun ComposeTestRule.launchLigaWith(qualifiers: String, source: SourceConfig, body: (LigaViewModel) -> Unit) {
    RuntimeEnvironment.setQualifiers(qualifiers)
    AndroidKeyStoreStandIn.install()
    ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        lateinit var vm: LigaViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[LigaViewModel::class.java] }
        vm.addSource("Painel da sala", source) {}
        waitUntil(60_000) { onAllNodes(hasText("Liga Notícias")).fetchSemanticsNodes().isNotEmpty() }
        body(vm)
    }
}

fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) =
    waitUntil(30_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** Waits for [condition] of the view model, running the main looper's work in between. */
fun ComposeTestRule.awaitTrue(condition: () -> Boolean) = waitUntil(30_000) { waitForIdle(); condition() }

/** Movies by category in the poster grid, and a movie's detail over it, from the touch shell's tabs. */
@RunWith(RobolectricTestRunner::class)
class CatalogScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val panel = IptvPanel()
    private val updates = UpdateServer(null)

    @After fun stop() { updates.close(); panel.close() }

    @Test
    fun moviesShowByCategoryAndOpenTheirDetail() = compose.launchLigaWith(TOUCH_DEVICE, SourceConfig(Protocol.XTREAM, panel.origin, username = "liga", password = "segredo-1")) { vm ->
        compose.onNode(hasText("Filmes") and hasClickAction()).performClick()
        compose.awaitText("FILMES | COMÉDIA")
        compose.onNodeWithText("FILMES | COMÉDIA").performClick()
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("O Último Comboio")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("A Tia de Cascais").assertExists()
        compose.onNodeWithText("FILMES | ACÇÃO").performClick()
        compose.awaitText("Fuga no Douro")
        compose.onNodeWithText("O Último Comboio").assertExists()
        compose.onNodeWithText("A Tia de Cascais").assertDoesNotExist()

        compose.onNodeWithText("Fuga no Douro").performClick()
        compose.awaitText("Dois irmãos descem o Douro num barco rabelo roubado.")
        compose.onNodeWithText("Reproduzir").performClick()
        compose.awaitTrue { vm.playback.value?.row?.name == "Fuga no Douro" }
    }
}
