/*
 * Runs the pairing and portal dialogs under Robolectric against IdentityServer and PortalServer.
 * In each test, the device on screen acts only through the dialog, while the other device acts
 * through the API classes directly. The first test pairs the two with the PIN that the dialog
 * shows. The second sends two lists to this device's portal inbox, accepts one and rejects the
 * other. The third prepares this device's identity, then switches to the send dialog and sends a
 * list. Each test ends with checks on stored or server-side state, not only on the on-screen
 * messages.
 */
package pt.liga.iptv.ui.v2

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.liga.iptv.backup.SourceTransferRecipientV1
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.portal.NumericIdentityApiV2
import pt.liga.iptv.portal.PortalApiClient
import pt.liga.iptv.portal.PortalDeviceIdStore
import pt.liga.iptv.portal.PortalDeviceSenderV1
import pt.liga.iptv.portal.PortalReceiverControllerV1
import pt.liga.iptv.portal.TestDevice
import pt.liga.iptv.stubs.AndroidKeyStoreStandIn
import pt.liga.iptv.stubs.IdentityServer
import pt.liga.iptv.stubs.PortalServer

/**
 * The pairing and portal dialogs over the stand-in servers. The device on screen is named
 * "device", the Keystore stand-in's default, so the dialog's own coroutines use its keys; the other
 * device runs through the app's classes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DeviceDialogsTest {
    @get:Rule val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val here = TestDevice(app, "device")
    private val other = TestDevice(app, "other")
    private val identityApi = NumericIdentityApiV2("https://liga-identity-v2.example")
    private lateinit var identity: IdentityServer
    private lateinit var portal: PortalServer

    @Before fun start() {
        AndroidKeyStoreStandIn.install()
        identity = IdentityServer()
        portal = PortalServer(identity)
    }

    /**
     * Closes both device databases and the servers, the portal before the identity server it was
     * built over.
     */
    @After fun stop() { here.database.close(); other.database.close(); portal.close(); identity.close() }

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Scrolls before clicking, because the dialogs' buttons may sit below the visible part of the
     * content.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun twoDevicesPairThroughThePinTheDialogShows() = runBlocking<Unit> {
        other.register(identityApi)
        compose.setContent {
            // getOrCreate supplies this device's id store before the dialog registers it.
            NumericDevicePairingDialogV2(here, PortalDeviceIdStore(here).getOrCreate(), "https://liga-identity-v2.example") {}
        }
        click("Registar equipamento")
        waitFor("ID atribuído e guardado neste equipamento.")
        compose.onNodeWithText("ID LIGA: ${here.id}").assertExists()

        click("Criar PIN")
        waitFor("PIN: ")
        // Reads the PIN from the text the dialog shows: the first Text value of the node, with its
        // "PIN: " prefix removed.
        val pin = compose.onNodeWithText("PIN: ", substring = true).fetchSemanticsNode()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text.removePrefix("PIN: ")
        // The other device claims this device's PIN, which is the request the dialog lists next.
        other.use { identityApi.claim(keys, id, here.id, pin) }

        click("Consultar pedidos pendentes")
        waitFor("Pedido do dispositivo ${other.id}")
        click("Autorizar")
        waitFor("Dispositivo associado com sucesso.")
        // After authorising, the other device trusts exactly this device.
        assertEquals(listOf(here.id), other.use { identityApi.trusted(keys, id) }.map { it.deviceId })
        click("Consultar dispositivos associados")
        waitFor("Dispositivo ${other.id}")
    }

    @Test
    fun listsSentThroughThePortalAreAcceptedAndRejectedInTheInbox() = runBlocking<Unit> {
        val portalApi = PortalApiClient("https://liga-portal.example", numericDestinations = true)
        other.register(identityApi)
        here.register(identityApi)
        other.use { portalApi.registerNumeric(keys, id) }
        // The inbox controller imports accepted lists into this device's repository.
        val inbox = PortalReceiverControllerV1(portalApi, here.keys, here.repository.portalSourceImporter(), here.id)
        compose.setContent { PortalInboxDialogV1(here.id, 0, inbox) {} }
        click("Registar este aparelho")
        waitFor("Aparelho autorizado.")

        val phone = other.repository
        val outbox = PortalDeviceSenderV1(phone, portalApi, other.keys)
        val sala = SourceConfig(Protocol.M3U, "http://127.0.0.1:8080/sala.m3u")
        other.use {
            // Two separate sends, an M3U list and an Xtream list, each of which becomes its own
            // pending request.
            outbox.send(listOf(phone.saveSource("Sala", sala)), listOf(SourceTransferRecipientV1(here.id)))
            outbox.send(listOf(phone.saveSource("Quarto", SourceConfig(Protocol.XTREAM, "http://127.0.0.1:8080", username = "u", password = "p"))), listOf(SourceTransferRecipientV1(here.id)))
        }

        click("Verificar listas recebidas")
        waitFor("2 lista(s) disponíveis para confirmação manual.")
        // Both requests show as "pedido 1" and differ only by protocol, so the protocol picks
        // which one opens.
        click("Abrir pedido 1 · 1 lista(s) · m3u")
        compose.onNodeWithText("Receber").performClick()
        waitFor("Lista adicionada com segurança.")
        click("Abrir pedido 1 · 1 lista(s) · xtream")
        compose.onNodeWithText("Rejeitar").performClick()
        waitFor("Pedido rejeitado. Nenhuma lista foi importada.")

        // single() proves the rejected Xtream request imported nothing.
        val stored = here.database.dao().sourceSnapshot().single()
        // The accepted list keeps its name and the same config it was sent with.
        assertEquals("Sala" to sala, stored.name to here.repository.config(stored.id))
    }

    @Test
    fun theIdentityDialogPreparesTheDeviceAndTheSendDialogSendsAList() = runBlocking<Unit> {
        other.register(identityApi)
        val portalApi = PortalApiClient("https://liga-portal.example", numericDestinations = true)
        other.use { portalApi.registerNumeric(keys, id) }
        here.repository.saveSource("Sala", SourceConfig(Protocol.M3U, "http://127.0.0.1:8080/sala.m3u"))
        val sources = here.database.dao().sourceSnapshot()
        compose.setContent {
            // Closing the identity dialog swaps in the send dialog in the same composition.
            var identityOpen by remember { mutableStateOf(true) }
            if (identityOpen) {
                PortalNumericIdentityDialogV2(here, PortalDeviceIdStore(here).getOrCreate(), "https://liga-identity-v2.example", "https://liga-portal.example") { identityOpen = false }
            } else {
                PortalNumericSendDialogV2(sources, here.id, remember { PortalDeviceSenderV1(here.repository, portalApi, here.keys) }) {}
            }
        }
        // The identity dialog does not scroll.
        compose.onNodeWithText("Preparar ID e chaves").performClick()
        waitFor("ID preparado e recepção cifrada validada neste aparelho.")
        compose.onNodeWithText("ID deste aparelho: ${here.id}").assertExists()
        compose.onNodeWithText("Fechar").performClick()

        click("Sala")
        // The send dialog's only text field takes the other device's numeric id as the
        // destination.
        compose.onNode(hasSetTextAction()).performTextInput(other.id)
        compose.onNodeWithText("Enviar lista(s)").performClick()
        waitFor("Envio recebido pelo Portal: 1 destino(s). As listas ficarão pendentes até serem aceites no aparelho.")
        val inbox = PortalReceiverControllerV1(portalApi, other.keys, other.repository.portalSourceImporter(), other.id)
        // The other device's inbox holds one request, which carries just "Sala".
        assertEquals(listOf(listOf("Sala")), other.use { inbox.checkInbox() }.map { it.sourceNames })
    }
}
