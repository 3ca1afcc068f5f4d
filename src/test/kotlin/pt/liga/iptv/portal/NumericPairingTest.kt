package pt.liga.iptv.portal

import androidx.test.core.app.ApplicationProvider
import java.io.IOException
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
import pt.liga.iptv.stubs.IdentityServer
import pt.liga.iptv.stubs.StandInAndroidKeyStore

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NumericPairingTest {
    private lateinit var identity: IdentityServer
    private val api = NumericIdentityApiV2("https://liga-identity-v2.example")

    @Before fun start() { StandInAndroidKeyStore.install(); identity = IdentityServer() }
    @After fun stop() = identity.close()

    @Test
    fun twoDevicesRegisterAndPairWithThePinAfterAWrongOne() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<android.content.Context>()
        val sender = TestDevice(app, "sender")
        val receiver = TestDevice(app, "receiver")
        sender.register(api)
        receiver.register(api)
        // Registering again keeps the id the service assigned.
        assertTrue(sender.use { api.register(keys) }.alreadyRegistered)

        val code = receiver.use { api.open(keys, id) }
        val wrongPin = ((code.pin.toInt() + 1) % 1_000_000).toString().padStart(6, '0')
        val refused = assertThrows(IOException::class.java) { runBlocking { sender.use { api.claim(keys, id, receiver.id, wrongPin) } } }
        assertEquals("Identidade LIGA: PIN_INVALID", refused.message)

        val session = sender.use { api.claim(keys, id, receiver.id, code.pin) }
        assertEquals("claimed", sender.use { api.status(keys, id, session) })
        assertEquals(listOf(sender.id), receiver.use { api.pending(keys, id) }.map { it.senderId })
        assertTrue(receiver.use { api.decide(keys, id, session, true) })
        assertEquals("approved", sender.use { api.status(keys, id, session) })
        assertEquals(listOf(receiver.id), sender.use { api.trusted(keys, id) }.map { it.deviceId })
        assertEquals(listOf(sender.id), receiver.use { api.trusted(keys, id) }.map { it.deviceId })
    }
}
