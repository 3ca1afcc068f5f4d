package pt.liga.iptv.portal

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.liga.iptv.backup.SourceTransferApplyModeV1
import pt.liga.iptv.backup.SourceTransferRecipientV1
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.stubs.AndroidKeyStoreStandIn
import pt.liga.iptv.stubs.IdentityServer
import pt.liga.iptv.stubs.PortalServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PortalSourceTransferTest {
    private lateinit var identity: IdentityServer
    private lateinit var portal: PortalServer
    private val app = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val sender = TestDevice(app, "phone")
    private val receiver = TestDevice(app, "tv")
    private val devices = listOf(sender, receiver)

    @Before fun start() {
        AndroidKeyStoreStandIn.install()
        identity = IdentityServer()
        portal = PortalServer(identity)
    }

    @After fun stop() { devices.forEach { it.database.close() }; portal.close(); identity.close() }

    @Test
    fun sourcesGoThroughThePortalInboxAndAreAcceptedOrRejected() = runBlocking {
        val identityApi = NumericIdentityApiV2("https://liga-identity-v2.example")
        val portalApi = PortalApiClient("https://liga-portal.example", numericDestinations = true)
        val phone = sender.repository
        val tv = receiver.repository
        sender.register(identityApi)
        receiver.register(identityApi)
        assertTrue(sender.use { portalApi.registerNumeric(keys, id) })
        val inbox = receiver.use { PortalReceiverControllerV1(portalApi, keys, tv.portalSourceImporter(), id) }
        assertTrue(receiver.use { inbox.registerDevice("") })

        val sala = SourceConfig(Protocol.M3U, "http://127.0.0.1:8080/sala.m3u")
        val quarto = SourceConfig(Protocol.XTREAM, "http://127.0.0.1:8080", username = "u", password = "p")
        val ids = sender.use { listOf(phone.saveSource("Sala", sala), phone.saveSource("Quarto", quarto)) }
        val outbox = PortalDeviceSenderV1(phone, portalApi, sender.keys)
        for (id in ids) assertEquals(1, sender.use { outbox.send(listOf(id), listOf(SourceTransferRecipientV1(receiver.id))) }.recipientCount)

        // Registering again with the same keys keeps what waits in the inbox.
        assertTrue(receiver.use { inbox.registerDevice("") })
        val scan = receiver.use { inbox.scanInbox() }
        assertEquals(listOf(listOf("Sala"), listOf("Quarto")) to 0, scan.readable.map { it.sourceNames } to scan.unreadableCount)
        val (first, second) = scan.readable
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { receiver.use { inbox.accept(first, SourceTransferApplyModeV1.REPLACE_ALL) } }
        }
        val receipt = receiver.use { inbox.accept(first, SourceTransferApplyModeV1.ADD_OR_UPDATE) }
        assertEquals(PortalAppliedReceiptV1(PortalImportResultV1(1, 0), true), receipt)
        assertTrue(receiver.use { inbox.reject(second) })

        val stored = receiver.database.dao().sourceSnapshot().single()
        assertEquals("Sala", stored.name)
        assertEquals(sala, receiver.use { tv.config(stored.id) })
        assertEquals(emptyList<Any>(), receiver.use { inbox.checkInbox() })
    }
}
