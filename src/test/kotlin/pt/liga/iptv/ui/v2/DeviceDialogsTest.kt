package pt.liga.iptv.ui.v2

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.liga.iptv.backup.LocalBackupManagerV2
import pt.liga.iptv.backup.LocalEncryptedBackupStoreV2
import pt.liga.iptv.backup.SourceTransferRecipientV1
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.persistence.ActivityEntity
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
 * The backup, pairing and portal dialogs over the stand-in servers. The device on screen is named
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

    @After fun stop() { portal.close(); identity.close() }

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithTextCount(text) > 0
    }

    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().size

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun twoDevicesPairThroughThePinTheDialogShows() = runBlocking<Unit> {
        other.register(identityApi)
        compose.setContent {
            NumericDevicePairingDialogV2(here, PortalDeviceIdStore(here).getOrCreate(), "https://liga-identity-v2.example") {}
        }
        click("Registar equipamento")
        waitFor("ID atribuído e guardado neste equipamento.")
        compose.onNodeWithText("ID LIGA: ${here.id}").assertExists()

        click("Criar PIN")
        waitFor("PIN: ")
        val pin = compose.onNodeWithText("PIN: ", substring = true).fetchSemanticsNode()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text.removePrefix("PIN: ")
        other.use { identityApi.claim(keys, id, here.id, pin) }

        click("Consultar pedidos pendentes")
        waitFor("Pedido do dispositivo ${other.id}")
        click("Autorizar")
        waitFor("Dispositivo associado com sucesso.")
        assertEquals(listOf(here.id), other.use { identityApi.trusted(keys, id) }.map { it.deviceId })
        click("Consultar dispositivos associados")
        waitFor("Dispositivo ${other.id}")
    }

    @Test
    fun aBackupIsCreatedAndVerifiedFromTheDialogContent() = runBlocking<Unit> {
        val sala = here.repository.saveSource("Sala", SourceConfig(Protocol.M3U, "http://127.0.0.1:8080/sala.m3u"))
        here.database.dao().saveActivity(ActivityEntity(sala, "canal-1", true, 1_700_000_000_000, 5_000))
        val manager = LocalBackupManagerV2(here, here.repository)
        compose.setContent {
            // The states and perform of LocalBackupsDialogV2, which hands them to its content.
            val scope = rememberCoroutineScope()
            var busy by remember { mutableStateOf(false) }
            var created by remember { mutableStateOf<LocalBackupManagerV2.Created?>(null) }
            var records by remember { mutableStateOf(emptyList<LocalEncryptedBackupStoreV2.Stored>()) }
            var selectedId by remember { mutableStateOf<String?>(null) }
            var preview by remember { mutableStateOf("") }
            var previewed by remember { mutableStateOf<String?>(null) }
            var feedback by remember { mutableStateOf("") }
            val launcher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { _: Uri? -> }
            val opener = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { _: Uri? -> }
            LocalBackupsDialogV2Content(
                manager, sala, false, true, "", busy, created, records, selectedId, "", preview, previewed, feedback,
                false, null, "", emptyList(), emptyList(), null, null, LocalClipboardManager.current,
                { created = it }, { records = it }, { selectedId = it }, {}, { preview = it }, { previewed = it },
                { feedback = it }, {}, {}, {}, {}, {}, {}, launcher, opener,
            ) { message, action ->
                busy = true
                feedback = message
                scope.launch { try { action() } catch (_: Exception) { feedback = "falhou" } finally { busy = false } }
            }
        }
        click("Criar backup local")
        waitFor("Backup guardado: 1 lista(s) e 1 entrada(s) de actividade.")
        val stored = manager.local.list().single()
        compose.onNodeWithText(checkNotNull(manager.local.recoveryKeys.read(stored.id))).assertExists()

        click("Verificar integridade e conteúdo")
        waitFor("Cópia verificada: 1 lista(s), 1 favoritos/histórico, e preferências. Nada foi restaurado.")
        compose.onNodeWithText("Restaurar após confirmação").assertExists()
        here.database.close()
    }

    @Test
    fun listsSentThroughThePortalAreAcceptedAndRejectedInTheInbox() = runBlocking<Unit> {
        val portalApi = PortalApiClient("https://liga-portal.example", numericDestinations = true)
        other.register(identityApi)
        here.register(identityApi)
        other.use { portalApi.registerNumeric(keys, id) }
        val inbox = PortalReceiverControllerV1(portalApi, here.keys, here.repository.portalSourceImporter(), here.id)
        compose.setContent { PortalInboxDialogV1(here.id, 0, inbox) {} }
        click("Registar este aparelho")
        waitFor("Aparelho autorizado.")

        val phone = other.repository
        val outbox = PortalDeviceSenderV1(phone, portalApi, other.keys)
        val sala = SourceConfig(Protocol.M3U, "http://127.0.0.1:8080/sala.m3u")
        other.use {
            outbox.send(listOf(phone.saveSource("Sala", sala)), listOf(SourceTransferRecipientV1(here.id)))
            outbox.send(listOf(phone.saveSource("Quarto", SourceConfig(Protocol.XTREAM, "http://127.0.0.1:8080", username = "u", password = "p"))), listOf(SourceTransferRecipientV1(here.id)))
        }

        click("Verificar listas recebidas")
        waitFor("2 lista(s) disponíveis para confirmação manual.")
        click("Abrir pedido 1 · 1 lista(s) · m3u")
        compose.onNodeWithText("Receber").performClick()
        waitFor("Lista adicionada com segurança.")
        click("Abrir pedido 1 · 1 lista(s) · xtream")
        compose.onNodeWithText("Rejeitar").performClick()
        waitFor("Pedido rejeitado. Nenhuma lista foi importada.")

        val stored = here.database.dao().sourceSnapshot().single()
        assertEquals("Sala" to sala, stored.name to here.repository.config(stored.id))
        other.database.close()
        here.database.close()
    }
}
