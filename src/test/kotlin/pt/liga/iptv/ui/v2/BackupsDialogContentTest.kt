/*
 * Renders LocalBackupsDialogV2Content inside a host composable that keeps the dialog's state in
 * remembered variables and runs its actions on a composition scope. The tests drive the content by
 * its button texts under Robolectric. One test creates and verifies a local backup. Another
 * receives a backup sent live by a paired device through NumericBackupTransferV2. The third
 * receives one that was left on PortalServer through PortalOfflineBackupClientV2. Fresh identity
 * and portal servers are started for each test, and both device databases are closed afterwards.
 */
package pt.liga.iptv.ui.v2

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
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
import pt.liga.iptv.backup.NumericBackupTransferV2
import pt.liga.iptv.backup.PortalOfflineBackupClientV2
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.persistence.ActivityEntity
import pt.liga.iptv.portal.NumericIdentityApiV2
import pt.liga.iptv.portal.PortalApiClient
import pt.liga.iptv.portal.TestDevice
import pt.liga.iptv.portal.pair
import pt.liga.iptv.stubs.AndroidKeyStoreStandIn
import pt.liga.iptv.stubs.IdentityServer
import pt.liga.iptv.stubs.PortalServer

/** The states and perform that LocalBackupsDialogV2 hands to its content. */
@Composable
internal fun BackupsContentHost(
    manager: LocalBackupManagerV2,
    lastSource: String,
    transfer: NumericBackupTransferV2? = null,
    portalBackup: PortalOfflineBackupClientV2? = null,
) {
    // Jobs started by perform belong to this composition and are cancelled when the content leaves
    // it.
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var created by remember { mutableStateOf<LocalBackupManagerV2.Created?>(null) }
    var records by remember { mutableStateOf(emptyList<LocalEncryptedBackupStoreV2.Stored>()) }
    var selectedId by remember { mutableStateOf<String?>(null) }
    var preview by remember { mutableStateOf("") }
    var previewed by remember { mutableStateOf<String?>(null) }
    var feedback by remember { mutableStateOf("") }
    var activeJob by remember { mutableStateOf<Job?>(null) }
    var remotePending by remember { mutableStateOf(emptyList<PortalOfflineBackupClientV2.Pending>()) }
    // Both launchers ignore their result.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { _: Uri? -> }
    val opener = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { _: Uri? -> }
    // Arguments are positional. Only the setters for created, records, selectedId, preview,
    // previewed, feedback and remotePending update state; the other callbacks are empty lambdas,
    // and the flags and strings are fixed.
    LocalBackupsDialogV2Content(
        manager, lastSource, false, true, "", busy, created, records, selectedId, "", preview, previewed, feedback,
        false, activeJob, "", remotePending, emptyList(), portalBackup, transfer, LocalClipboardManager.current,
        { created = it }, { records = it }, { selectedId = it }, {}, { preview = it }, { previewed = it },
        { feedback = it }, {}, { remotePending = it }, {}, {}, {}, {}, launcher, opener,
    ) { message, action ->
        busy = true
        // The message shows at once, before the action has done anything.
        feedback = message
        // Any Exception replaces the message with "falhou", and busy is cleared in every case.
        // activeJob keeps the running job so the content can see it.
        activeJob = scope.launch { try { action() } catch (_: Exception) { feedback = "falhou" } finally { busy = false } }
    }
}

/** The backups dialog's content: local backups, and backups another device sends to the one on screen ("device", the Keystore stand-in's default). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BackupsDialogContentTest {
    @get:Rule val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val here = TestDevice(app, "device")
    private val other = TestDevice(app, "other")
    private val identityApi = NumericIdentityApiV2("https://liga-identity-v2.example")
    private val portalOrigin = "https://liga-portal.example"
    /**
     * Built with numericDestinations so devices are addressed by the numeric ids that identity
     * registration hands out.
     */
    private val portalApi = PortalApiClient(portalOrigin, numericDestinations = true)
    private lateinit var identity: IdentityServer
    private lateinit var portal: PortalServer

    @Before fun start() {
        // Installed before the servers start.
        AndroidKeyStoreStandIn.install()
        identity = IdentityServer()
        // The portal server is built over the identity server, so stop closes it before identity.
        portal = PortalServer(identity)
    }

    @After fun stop() { here.database.close(); other.database.close(); portal.close(); identity.close() }

    /**
     * Substring match with a 15 s limit, because status lines carry counts and other text around
     * the part the tests check.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Scrolls first, because the button may sit below the visible part of the dialog.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** A backup of one list made on the other device. */
    private suspend fun otherBackup(): Pair<LocalBackupManagerV2, LocalEncryptedBackupStoreV2.Stored> = other.use {
        repository.saveSource("Sala", SourceConfig(Protocol.M3U, "http://127.0.0.1:8080/sala.m3u"))
        val manager = LocalBackupManagerV2(this, repository)
        // Returns the manager together with the stored record, so its local store can later send
        // that record by id.
        manager to manager.create(null, false, true, "").file
    }

    @Test
    fun aBackupIsCreatedAndVerifiedFromTheDialogContent() = runBlocking<Unit> {
        // The returned source id serves as the dialog's last source and as the activity row's
        // source.
        val sala = here.repository.saveSource("Sala", SourceConfig(Protocol.M3U, "http://127.0.0.1:8080/sala.m3u"))
        here.database.dao().saveActivity(ActivityEntity(sala, "canal-1", true, 1_700_000_000_000, 5_000))
        val manager = LocalBackupManagerV2(here, here.repository)
        compose.setContent { BackupsContentHost(manager, sala) }
        click("Criar backup local")
        // One list and one activity entry, matching the source and the activity row saved above.
        waitFor("Backup guardado: 1 lista(s) e 1 entrada(s) de actividade.")
        val stored = manager.local.list().single()
        // The recovery key recorded for the only stored backup must appear on screen; checkNotNull
        // fails if none was recorded.
        compose.onNodeWithText(checkNotNull(manager.local.recoveryKeys.read(stored.id))).assertExists()

        click("Verificar integridade e conteúdo")
        // Verifying must not restore anything; the restore button is only offered after it.
        waitFor("Cópia verificada: 1 lista(s), 1 favoritos/histórico, e preferências. Nada foi restaurado.")
        compose.onNodeWithText("Restaurar após confirmação").assertExists()
    }

    @Test
    fun aBackupArrivesLiveFromAPairedDevice() = runBlocking<Unit> {
        other.register(identityApi)
        here.register(identityApi)
        // Both devices must be registered with identity before they are paired.
        pair(identityApi, other, here)
        val (otherManager, stored) = otherBackup()
        val manager = LocalBackupManagerV2(here, here.repository)
        // remember keeps one transfer object across recompositions; it uses this device's keys, id
        // and local store.
        compose.setContent { BackupsContentHost(manager, "", transfer = remember { NumericBackupTransferV2(identityApi, here.keys, manager.local, here.id) }) }

        // Receiving is started from the dialog before the other device sends.
        click("Receber backup")
        // Sent on IO through async, so the test thread stays free to wait on the UI.
        val sending = async(Dispatchers.IO) { other.use { NumericBackupTransferV2(identityApi, keys, otherManager.local, id).send(stored.id, here.id) } }
        waitFor("Backup recebido, verificado e guardado localmente. Nenhuma lista foi restaurada.")
        // The backup sent and the one received must have the same sha256.
        assertEquals(stored.sha256, sending.await().sha256)
        click("Verificar integridade e conteúdo")
        waitFor("Cópia verificada: 1 lista(s)")
    }

    @Test
    fun aBackupWaitingInThePortalIsReceivedFromTheDialogContent() = runBlocking<Unit> {
        for (device in listOf(other, here)) {
            device.register(identityApi)
            // Each device also registers its numeric id with the portal, as this device's client
            // and the other's send both need it.
            device.use { portalApi.registerNumeric(keys, id) }
        }
        val (otherManager, stored) = otherBackup()
        // Sent before this device's dialog opens, so the backup is already waiting on the portal.
        other.use { PortalOfflineBackupClientV2(portalOrigin, keys, id, otherManager.local).send(stored.id, here.id) }
        val manager = LocalBackupManagerV2(here, here.repository)
        compose.setContent { BackupsContentHost(manager, "", portalBackup = remember { PortalOfflineBackupClientV2(portalOrigin, here.keys, here.id, manager.local) }) }

        click("Receber backup pendente")
        waitFor("1 backup(s) à espera de recepção.")
        click("Receber")
        waitFor("Backup recebido e guardado localmente, sem restaurar listas.")
        // The only local backup is the one sent, by sha256.
        assertEquals(listOf(stored.sha256), manager.local.list().map { it.sha256 })
        click("Verificar integridade e conteúdo")
        waitFor("Cópia verificada: 1 lista(s)")
    }
}
