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
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.SourceConfig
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
    // As the backups dialog builds them: the transfers use the manager's local store.
    private val manager by lazy { LocalBackupManagerV2(sender, sender.repository) }
    /**
     * A getter rather than a copy, so the lazy manager is built on first use and the sender's
     * backups and transfers share the manager's one store.
     */
    private val senderStore get() = manager.local
    /**
     * The receiver gets its own store over its own device, so a matching payload can only have
     * arrived through a transfer.
     */
    private val receiverStore by lazy { LocalEncryptedBackupStoreV2(receiver) }

    @Before fun start() {
        AndroidKeyStoreStandIn.install()
        // Saved before either server exists, so every backup created later holds exactly this
        // source; inside use the device is the receiver, which is why repository, keys and id
        // appear unqualified in these blocks.
        runBlocking { sender.use { repository.saveSource("Sala", SourceConfig(Protocol.M3U, "http://127.0.0.1:8080/sala.m3u")) } }
        identity = IdentityServer()
        portal = PortalServer(identity)
    }

    @After fun stop() { sender.database.close(); portal.close(); identity.close() }

    /**
     * Only the stored file record of the created backup is kept; the tests need its id and sha256.
     */
    private suspend fun backup(): LocalEncryptedBackupStoreV2.Stored = sender.use { manager.create(null, false, true, "").file }

    /**
     * Decrypts a stored backup with the recovery key kept beside it in the same store;
     * checkNotNull fails the test when no key was saved for that id, so the payload comparison
     * also checks that the key reached the store.
     */
    private suspend fun TestDevice.payload(store: LocalEncryptedBackupStoreV2, id: String) = use {
        BackupPayloadCodecV1.decrypt(store.read(id), checkNotNull(store.recoveryKeys.read(id)))
    }

    @Test
    fun backupGoesLiveToThePairedDevice() = runBlocking {
        sender.register(api)
        receiver.register(api)
        // Both devices are registered before pair is called, and pairing comes before any transfer
        // starts.
        pair(api, sender, receiver)
        val stored = backup()

        // receive runs on Dispatchers.IO through async, so it is already waiting when send runs on
        // the runBlocking thread; the test awaits it only after send returns, so both sides run at
        // once.
        val receiving = async(Dispatchers.IO) { receiver.use { NumericBackupTransferV2(api, keys, receiverStore, id).receive() } }
        val sent = sender.use { NumericBackupTransferV2(api, keys, senderStore, id).send(stored.id, receiver.id) }
        val saved = receiving.await()

        // The same sha256 on the created file, on what send reports and on the received file shows
        // the bytes arrived unchanged; the payload check then decrypts both copies.
        assertEquals(stored.sha256, sent.sha256)
        assertEquals(stored.sha256, saved.sha256)
        assertEquals(sender.payload(senderStore, stored.id), receiver.payload(receiverStore, saved.id))
    }

    @Test
    fun backupWaitsInThePortalInboxUntilStoredOrRejected() = runBlocking {
        val origin = "https://liga-portal.example"
        // Each device registers with the identity API and then with the portal by its numeric id;
        // registerNumeric returns true on success.
        for (device in listOf(sender, receiver)) {
            device.register(api)
            assertTrue(device.use { PortalApiClient(origin, numericDestinations = true).registerNumeric(keys, id) })
        }
        // Both ends use the same client type, each bound to its own device's keys, id and store.
        val outbox = sender.use { PortalOfflineBackupClientV2(origin, keys, id, senderStore) }
        val inbox = receiver.use { PortalOfflineBackupClientV2(origin, keys, id, receiverStore) }
        val stored = backup()
        val first = sender.use { outbox.send(stored.id, receiver.id) }
        // A second, fresh backup goes to the same receiver, so one transfer can be stored and the
        // other rejected.
        val second = sender.use { outbox.send(backup().id, receiver.id) }

        // Registering again with the same keys keeps what waits in the inbox.
        assertTrue(receiver.use { PortalApiClient(origin, numericDestinations = true).registerNumeric(keys, id) })
        val pending = receiver.use { inbox.pending() }
        // pending lists both transfers in the order they were sent.
        assertEquals(listOf(first.transferId, second.transferId), pending.map { it.transferId })
        val saved = receiver.use { inbox.receive(pending[0]) }
        assertTrue(receiver.use { inbox.reject(pending[1]) })

        assertEquals(sender.payload(senderStore, stored.id), receiver.payload(receiverStore, saved.id))
        // The sender reads each outcome by transfer id. The empty pending list afterwards shows
        // that storing and rejecting both take a transfer out of the inbox.
        assertEquals("stored", sender.use { outbox.status(first.transferId) })
        assertEquals("rejected", sender.use { outbox.status(second.transferId) })
        assertEquals(emptyList<Any>(), receiver.use { inbox.pending() })
    }
}
