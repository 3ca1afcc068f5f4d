package pt.liga.iptv.ui.v2

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.SourceConfig

/** The TV shell's guide over a Stalker portal: a channel's programmes by day, and replay of a past programme of an archive channel. */
@RunWith(RobolectricTestRunner::class)
class GuideScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** The title the panel airs on [channel] at this moment. */
    private fun LigaStart.airing(channel: String) = (System.currentTimeMillis() / 1000).let { now ->
        panel.data.programmes().single { it.channel.id == channel && it.start <= now && now < it.stop }.title
    }

    @Test
    fun guideShowsAChannelsDaysAndReplaysAPastProgramme() = compose.launchLigaWith(tv = true, { SourceConfig(Protocol.STALKER, "${it.origin}/c/", mac = "00:1A:79:4C:00:01") }) { liga ->
        compose.onNodeWithText("Guia").performClick()
        compose.awaitText(liga.airing("101"))
        compose.onNodeWithText("EM DIRECTO", substring = true).assertExists()
        compose.onNodeWithText("Liga Desporto").performClick()
        compose.awaitText(liga.airing("103"))

        // Yesterday: the archive channel's programmes are offered for replay, and one plays.
        compose.onNodeWithText("Liga Notícias").performClick()
        compose.onNodeWithText("Ontem", substring = true).performClick()
        compose.awaitText("Arquivo disponível")
        compose.awaitText("Bom Dia Liga")
        compose.onNodeWithText("Manhã Informativa", substring = true).assertExists()
        compose.onAllNodesWithText("REPLAY", substring = true).onFirst().assertExists()
        compose.onNodeWithText("Bom Dia Liga", substring = true).performClick()
        compose.awaitTrue { liga.vm.playback.value?.replayProgramme?.title == "Bom Dia Liga" }
    }
}
