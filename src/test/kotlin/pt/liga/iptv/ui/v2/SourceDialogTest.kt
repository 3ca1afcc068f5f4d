/*
 * Renders SourceDialog alone under the plain Application and records what its onSave callback
 * receives into saved. The first test fills in a new Xtream source and shows that the name and the
 * server address reach onSave trimmed and that no MAC field is offered. The second opens an
 * existing Stalker source, switches it to M3U, and shows that only protocol, endpoint and mac
 * change.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.persistence.SourceEntity
import pt.liga.iptv.ui.SourceDialog

/** The add/edit form of a source, alone: what "Guardar" hands on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SourceDialogTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Null until Guardar is clicked; each test compares it to the pair it expects.
     */
    private var saved: Pair<String, SourceConfig>? = null

    /**
     * Fields are found by their label, which the field's semantics carry as text alongside
     * anything typed into it.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    @Test
    fun aNewXtreamSourceIsHandedOnWithItsFields() {
        compose.setContent { SourceDialog(null, onDismiss = {}, onSave = { name, config -> saved = name to config }) }
        compose.onNodeWithText("Adicionar fonte").assertExists()
        type("Nome", " Sala ")
        compose.onNodeWithText("Xtream").performClick()
        // The trailing space is absent from the expected endpoint below, so the form must trim it.
        type("Endereço do servidor", "http://painel.example:8080 ")
        type("Utilizador", "liga")
        type("Palavra-passe", "segredo-1")
        type("Endereço do EPG (opcional)", "http://painel.example/epg.xml")
        // The MAC field belongs to Stalker, so it must not show once Xtream is chosen.
        compose.onNodeWithText("Endereço MAC").assertDoesNotExist()
        compose.onNodeWithText("Guardar").performClick()
        assertEquals(
            "Sala" to SourceConfig(Protocol.XTREAM, "http://painel.example:8080", "liga", "segredo-1", epgUrl = "http://painel.example/epg.xml"),
            saved,
        )
    }

    @Test
    fun anEditedSourceKeepsItsOtherFieldsAndDropsTheOldProtocolsCredentials() {
        val stalker = SourceConfig(Protocol.STALKER, "http://portal.example/c/", mac = "00:1A:79:4C:00:01", headers = mapOf("X-Sala" to "1"), epgFallback = "http://epg.example")
        // The entity supplies the name Portal that is kept in the result; the config carries the
        // headers and epgFallback that must survive the edit.
        val entity = SourceEntity("s1", "Portal", "STALKER", "", 0)
        compose.setContent { SourceDialog(entity to stalker, onDismiss = {}, onSave = { name, config -> saved = name to config }) }
        compose.onNodeWithText("Editar fonte").assertExists()
        compose.onNode(hasSetTextAction() and hasText("Endereço MAC")).assertExists()
        // Switching to M3U keeps headers and epgFallback but empties mac, as the copy below
        // expects.
        compose.onNodeWithText("M3U").performClick()
        // performTextReplacement overwrites the endpoint that the field already shows instead of
        // appending to it.
        compose.onNode(hasSetTextAction() and hasText("Endereço da lista")).performTextReplacement("http://portal.example/lista.m3u")
        compose.onNodeWithText("Guardar").performClick()
        assertEquals("Portal" to stalker.copy(protocol = Protocol.M3U, endpoint = "http://portal.example/lista.m3u", mac = ""), saved)
    }
}
