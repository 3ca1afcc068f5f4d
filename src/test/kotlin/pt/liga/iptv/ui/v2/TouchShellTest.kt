/*
 * Starts MainActivity on a portrait phone-sized screen, adds the panel's Xtream source and clicks
 * through the bottom bar. After each click it waits for a title that only that destination shows.
 * Menu, then Recentes, then Voltar must lead back to the channel list. liga is created inside the
 * test so that the @After close stops the activity and its servers.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The touch shell on a phone: its bottom bar moves between TV, Guia, Filmes and Séries. */
@RunWith(RobolectricTestRunner::class)
class TouchShellTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var liga: LigaStart

    @After fun stop() = liga.close()

    @Test
    fun bottomBarMovesBetweenDestinations() {
        liga = LigaStart(tv = false)
        liga.addXtream()
        compose.onNodeWithTag("touch-bottom-bar").assertExists()
        compose.waitFor("Liga Notícias")
        compose.click("Filmes")
        compose.waitFor("O Último Comboio")
        compose.click("Séries")
        compose.waitFor("Marés Vivas")
        compose.click("Guia e Replay")
        compose.waitFor("‹ TV")
        compose.click("TV")
        compose.waitFor("Liga Notícias")
        compose.click("Menu")
        compose.click("Recentes")
        compose.click("Voltar")
        compose.waitFor("Liga Notícias")
    }
}
