package pt.liga.iptv.ui.v2

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.stubs.panel.IptvPanel

/**
 * The start on a television ([tv]) or a phone with [source] of the stand-in [panel] added through the
 * view model the activity made; [body] runs once the screen shows its channels.
 */
internal fun ComposeTestRule.launchLigaWith(tv: Boolean, source: (IptvPanel) -> SourceConfig, panel: IptvPanel = IptvPanel(), body: (LigaStart) -> Unit) =
    LigaStart(tv, panel = panel).use { liga ->
        liga.vm.addSource("Painel da sala", source(liga.panel)) {}
        waitFor("Liga Notícias")
        body(liga)
    }

fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) =
    waitUntil(30_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** Waits for [condition] of the view model, running the main looper's work in between. */
fun ComposeTestRule.awaitTrue(condition: () -> Boolean) = waitUntil(30_000) { waitForIdle(); condition() }

/** Movies by category in the poster grid, and a movie's detail over it, from the touch shell's tabs. */
@RunWith(RobolectricTestRunner::class)
class CatalogScreensTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun moviesShowByCategoryAndOpenTheirDetail() = compose.launchLigaWith(tv = false, { SourceConfig(Protocol.XTREAM, it.origin, username = "liga", password = "segredo-1") }) { liga ->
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
        compose.awaitTrue { liga.vm.playback.value?.row?.name == "Fuga no Douro" }
    }
}
