package pt.liga.iptv.backup

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.liga.iptv.portal.NumericIdentityApiV2
import pt.liga.iptv.portal.PortalApiClient
import pt.liga.iptv.portal.TestDevice
import pt.liga.iptv.portal.pair
import pt.liga.iptv.stubs.AndroidKeyStoreStandIn
import pt.liga.iptv.stubs.IdentityServer
import pt.liga.iptv.stubs.PortalServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BackupTransferTest {
    private lateinit var identity: IdentityServer
    private lateinit var portal: PortalServer
    private val api = NumericIdentityApiV2("https://liga-identity-v2.example")
    private val app = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val sender = TestDevice(app, "sender")
    private val receiver = TestDevice(app, "receiver")
    private val senderStore by lazy { LocalEncryptedBackupStoreV2(sender) }
    private val receiverStore by lazy { LocalEncryptedBackupStoreV2(receiver) }
    private val payload = BackupPayloadV1(
        1, 1_700_000_000_000,
        listOf(BackupSourceV1("s1", "Lista", "M3U", """{"protocol":"M3U","endpoint":"http://127.0.0.1:8080/lista.m3u"}""", 1)),
        listOf(BackupActivityV1("s1", "canal-1", true, 1_700_000_000_000, 0)),
        BackupPreferencesV1("s1", false, true, ""),
    )

    @Before fun start() {
        AndroidKeyStoreStandIn.install()
        identity = IdentityServer()
        portal = PortalServer(identity)
    }

    @After fun stop() { portal.close(); identity.close() }

    /** A backup kept with its recovery code, as LocalBackupManagerV2.create keeps it. */
    private suspend fun backup(): LocalEncryptedBackupStoreV2.Stored = sender.use {
        val code = BackupEnvelopeV1.generateRecoveryCode()
        senderStore.saveEncrypted(BackupPayloadCodecV1.encrypt(payload, code)).also { senderStore.recoveryKeys.save(it.id, code) }
    }

    private suspend fun receivedPayload(id: String) = receiver.use {
        BackupPayloadCodecV1.decrypt(receiverStore.read(id), checkNotNull(receiverStore.recoveryKeys.read(id)))
    }

    @Test
    fun backupGoesLiveToThePairedDevice() = runBlocking {
        sender.register(api)
        receiver.register(api)
        pair(api, sender, receiver)
        val stored = backup()

        val receiving = async(Dispatchers.IO) { receiver.use { NumericBackupTransferV2(api, keys, receiverStore, id).receive() } }
        val sent = sender.use { NumericBackupTransferV2(api, keys, senderStore, id).send(stored.id, receiver.id) }
        val saved = receiving.await()

        assertEquals(stored.sha256, sent.sha256)
        assertEquals(stored.sha256, saved.sha256)
        assertEquals(payload, receivedPayload(saved.id))
    }

    @Test
    fun backupWaitsInThePortalInboxUntilStoredOrRejected() = runBlocking {
        val origin = "https://liga-portal.example"
        for (device in listOf(sender, receiver)) {
            device.register(api)
            assertTrue(device.use { PortalApiClient(origin, numericDestinations = true).registerNumeric(keys, id) })
        }
        val outbox = sender.use { PortalOfflineBackupClientV2(origin, keys, id, senderStore) }
        val inbox = receiver.use { PortalOfflineBackupClientV2(origin, keys, id, receiverStore) }
        val first = sender.use { outbox.send(backup().id, receiver.id) }
        val second = sender.use { outbox.send(backup().id, receiver.id) }

        val pending = receiver.use { inbox.pending() }
        assertEquals(listOf(first.transferId, second.transferId), pending.map { it.transferId })
        val saved = receiver.use { inbox.receive(pending[0]) }
        assertTrue(receiver.use { inbox.reject(pending[1]) })

        assertEquals(payload, receivedPayload(saved.id))
        assertEquals("stored", sender.use { outbox.status(first.transferId) })
        assertEquals("rejected", sender.use { outbox.status(second.transferId) })
        assertEquals(emptyList<Any>(), receiver.use { inbox.pending() })
    }
}
