/*
 * Drives the TV shell from Menu to the tagged search action, types a query and checks that it
 * reaches the view model as well as the screen. The steps keep an order: Menu is clicked before
 * the search action, and the prompt is awaited before typing so that the field is there to take
 * the text.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.SourceConfig

/** Search from the TV shell's menu: the typed query is what the screen searches the source for. */
@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun searchTakesTheTypedQuery() = compose.launchLigaWith(tv = true, { SourceConfig(Protocol.XTREAM, it.origin, username = "liga", password = "segredo-1") }) { liga ->
        compose.onNodeWithText("Menu").performClick()
        compose.onNodeWithTag("source-menu-action-search").performClick()
        compose.awaitText("Pesquisar nesta fonte (OK para abrir o teclado)")
        // hasSetTextAction finds the field by its ability to take text rather than by its label,
        // and onNode fails if more than one node matches.
        compose.onNode(hasSetTextAction()).performTextInput("douro")
        compose.awaitText("douro")
        // Seeing the text on screen is not enough; this waits until the view model's selection
        // holds the same query.
        compose.awaitTrue { liga.vm.selection.value.query == "douro" }
    }
}
