/*
 * Opens a series from the touch shell's Séries tab on a phone, over a Stalker source added through
 * launchLigaWith. The test picks seasons by their numbered buttons and checks that each season
 * lists only its own episodes. It then plays an episode and polls the view model until playback
 * shows that episode.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.SourceConfig

/** A series of a Stalker portal opens from the touch shell's Séries tab with its seasons; a season shows its episodes. */
@RunWith(RobolectricTestRunner::class)
class CatalogSeriesTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun seriesOpensWithItsSeasonsAndASeasonShowsItsEpisodes() = compose.launchLigaWith(tv = false, { SourceConfig(Protocol.STALKER, "${it.origin}/c/", mac = "00:1A:79:4C:00:01") }) { liga ->
        compose.onNode(hasText("Séries") and hasClickAction()).performClick()
        compose.awaitText("Marés Vivas")
        compose.onNodeWithText("Marés Vivas").performClick()
        compose.awaitText("Escolha uma temporada para ver os episódios.")
        // Season buttons are labelled by number; hasClickAction keeps other nodes holding the same
        // text from matching.
        compose.onNode(hasText("2") and hasClickAction()).assertExists()
        compose.onNode(hasText("1") and hasClickAction()).performClick()
        compose.awaitText("O Regresso")
        compose.onNodeWithText("A Partida").assertExists()
        // Only season 1's episodes may show while it is selected.
        compose.onNodeWithText("Nova Safra").assertDoesNotExist()

        compose.onNode(hasText("2") and hasClickAction()).performClick()
        compose.awaitText("Nova Safra")
        // Choosing season 2 must replace season 1's episodes, not add to them.
        compose.onNodeWithText("A Partida").assertDoesNotExist()
        compose.onNodeWithText("Nova Safra").performClick()
        // Polls the view model, since playback is not checked on screen.
        compose.awaitTrue { liga.vm.playback.value?.row?.name == "Nova Safra" }
    }
}
