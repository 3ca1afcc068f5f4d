package pt.liga.iptv.ui.v2

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.portal.PortalDeviceIdStore

/**
 * The dialogs of Settings' devices section, opened from the TV shell's menu over the identity and portal
 * stand-ins: local backups, the ID LIGA, the Portal inbox and send. The relay dialogs are offered only
 * when the identity origin is blank, so this build's section has no entry for them.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsDevicesDialogsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun close() {
        compose.onNodeWithText("Fechar").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Fechar")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun eachDeviceDialogOpensFromTheSettingsMenu() = compose.launchLigaWith(tv = true, { SourceConfig(Protocol.XTREAM, it.origin, username = "liga", password = "segredo-1") }) { liga ->
        compose.onNodeWithText("Menu").performClick()
        compose.onNodeWithTag("source-menu-settings-devices").performScrollTo().performClick()
        compose.awaitText("Cópias locais")

        compose.onNodeWithText("Cópias locais").performClick()
        compose.awaitText("Backups locais")
        compose.onNodeWithText("Criar backup local").performClick()
        compose.awaitText("Código de recuperação deste backup", substring = true)
        close()

        // Before the ID LIGA is prepared, Receber listas only asks for it; it opens once the ID is there.
        compose.onNodeWithText("Receber listas").performClick()
        compose.awaitText("Activa primeiro o ID LIGA nas Definições.")
        compose.onNodeWithText("Mostrar ID LIGA").performClick()
        compose.onNodeWithText("Preparar ID e chaves").performClick()
        compose.awaitText("ID preparado e recepção cifrada validada neste aparelho.")
        val id = compose.onNodeWithText("ID deste aparelho: ", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text.removePrefix("ID deste aparelho: ")
        val app = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertEquals(PortalDeviceIdStore(app).getOrCreate(), liga.identity.device(id)?.deviceId)
        close()

        compose.onNodeWithText("Receber listas").performClick()
        compose.awaitText("ID público: $id")
        compose.onNodeWithText("Verificar listas recebidas").performClick()
        compose.awaitText("Não há listas por descarregar neste momento.")
        close()

        compose.onNodeWithText("Enviar listas").performClick()
        compose.awaitText("Enviar listas para outros dispositivos LIGA")
        compose.onNodeWithText("Painel da sala").assertExists()
        compose.onNodeWithText("Cancelar").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Cancelar")).fetchSemanticsNodes().isEmpty() }
    }
}
