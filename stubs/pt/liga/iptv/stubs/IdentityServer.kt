// Stand-in for the identity server https://liga-identity-v2.example, on port 443 of the address stubs/hosts gives it
// (StandInWebServer). In memory: devices (numeric 8-digit ids it assigns to registered keys),
// single-use challenges, pairing sessions (PIN, claim, approval) and the trusted pairs; the
// /v2/live/{id} WebSocket joins a device waiting on its own id with a paired device that targets it
// and forwards their frames. Signatures and challenges are checked for real (DeviceRecords).
package pt.liga.iptv.stubs

import com.google.gson.JsonArray
import java.security.SecureRandom
import java.util.UUID

class IdentityServer : AutoCloseable {
    private class Session(val id: String, val receiverId: String, val pin: String, val createdAt: Long) {
        var state = "open"
        var senderId: String? = null
        var failures = 0
    }

    private class Room(val hostId: String) {
        var host: StandInWebServer.WebSocket? = null
        var guest: StandInWebServer.WebSocket? = null
    }

    private val random = SecureRandom()
    private val pairingMs = StandInSettings.seconds("pairingSeconds") * 1000
    private val challenges = Challenges(StandInSettings.seconds("challengeSeconds") * 1000)
    private val devices = mutableMapOf<String, DeviceRecord>()
    private val sessions = mutableMapOf<String, Session>()
    private val trusted = mutableSetOf<Set<String>>()
    private val rooms = mutableMapOf<String, Room>()
    private val server = StandInWebServer("liga-identity-v2.example") { call -> synchronized(this) { route(call) } }

    /** The registration behind a numeric id, for the portal stand-in's identity proof. */
    @Synchronized
    fun device(numericId: String): DeviceRecord? = devices[numericId]

    private fun route(call: StandInWebServer.Call): StandInWebServer.Reply {
        if (call.method == "GET" && call.path.startsWith("/v2/live/")) return live(call)
        if (call.method != "POST") throw StandInWebServer.Failure(405, "INVALID_REQUEST")
        return when (call.path) {
            "/v2/devices/register" -> register(call)
            "/v2/challenge" -> {
                val id = call.json().text("deviceId")
                if (id !in devices) throw StandInWebServer.Failure(404, "DEVICE_NOT_FOUND")
                ok("challenge" to challenges.issue(id))
            }
            else -> signed(call, numericId(authenticate(call)))
        }
    }

    private fun register(call: StandInWebServer.Call): StandInWebServer.Reply {
        val record = DeviceRecord.fromRegistration(call.json())
        devices.entries.firstOrNull { it.value.deviceId == record.deviceId }?.let { (numeric, known) ->
            if (!known.sameKeys(record)) throw StandInWebServer.Failure(409, "IDENTITY_CONFLICT")
            return ok("deviceId" to numeric, "alreadyRegistered" to true)
        }
        var numeric: String
        do numeric = random.nextInt(100_000_000).toString().padStart(8, '0') while (numeric in devices)
        devices[numeric] = record
        return ok("deviceId" to numeric, "alreadyRegistered" to false)
    }

    private fun authenticate(call: StandInWebServer.Call): DeviceRecord {
        val device = devices.values.firstOrNull { it.deviceId == call.header("X-Liga-Device") }
            ?: throw StandInWebServer.Failure(401, "UNAUTHENTICATED")
        challenges.verify(call, numericId(device), device)
        return device
    }

    private fun numericId(device: DeviceRecord) = devices.entries.first { it.value === device }.key

    private fun signed(call: StandInWebServer.Call, own: String): StandInWebServer.Reply {
        val body = call.json()
        return when (call.path) {
            "/v2/pair/open" -> {
                val pin = random.nextInt(1_000_000).toString().padStart(6, '0')
                val session = Session(UUID.randomUUID().toString(), own, pin, System.currentTimeMillis())
                sessions[session.id] = session
                ok("sessionId" to session.id, "deviceId" to own, "pin" to pin, "expiresInSeconds" to pairingMs / 1000)
            }
            "/v2/pair/claim" -> {
                val receiver = body.text("receiverId")
                if (receiver == own) throw StandInWebServer.Failure(400, "INVALID_REQUEST")
                val session = sessions.values.lastOrNull { it.receiverId == receiver && state(it) == "open" }
                    ?: throw StandInWebServer.Failure(404, "PAIRING_NOT_FOUND")
                if (session.pin != body.text("pin")) {
                    session.failures += 1
                    if (session.failures >= StandInSettings.seconds("maxPinFailures")) session.state = "cancelled"
                    throw StandInWebServer.Failure(403, "PIN_INVALID")
                }
                session.state = "claimed"
                session.senderId = own
                ok("state" to "pending_approval", "sessionId" to session.id)
            }
            "/v2/pair/pending" -> ok("pending" to JsonArray().apply {
                sessions.values.filter { it.receiverId == own && state(it) == "claimed" }
                    .forEach { add(jsonOf("sessionId" to it.id, "senderId" to it.senderId)) }
            })
            "/v2/pair/decide" -> {
                val session = sessions[body.text("sessionId")]?.takeIf { it.receiverId == own && state(it) == "claimed" }
                    ?: throw StandInWebServer.Failure(404, "PAIRING_NOT_FOUND")
                val approve = body["approve"]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean
                    ?: throw StandInWebServer.Failure(400, "INVALID_REQUEST")
                session.state = if (approve) "approved" else "rejected"
                if (approve) trusted += setOf(own, session.senderId!!)
                ok("state" to session.state)
            }
            "/v2/pair/status" -> {
                val session = sessions[body.text("sessionId")]?.takeIf { own == it.receiverId || own == it.senderId }
                    ?: throw StandInWebServer.Failure(404, "PAIRING_NOT_FOUND")
                ok("state" to state(session))
            }
            "/v2/trusted" -> ok("devices" to JsonArray().apply {
                trusted.filter { own in it }.map { pair -> pair.first { it != own } }.forEach { id ->
                    val device = devices.getValue(id)
                    add(jsonOf("deviceId" to id, "encryptionKey" to device.encryptionKey, "keyId" to device.keyId))
                }
            })
            else -> throw StandInWebServer.Failure(404, "NOT_FOUND")
        }
    }

    private fun state(session: Session): String {
        if (session.state in setOf("open", "claimed") && System.currentTimeMillis() - session.createdAt >= pairingMs) session.state = "expired"
        return session.state
    }

    /** A device on its own id waits as host; a paired device targeting it joins as guest. */
    private fun live(call: StandInWebServer.Call): StandInWebServer.Reply {
        val own = numericId(authenticate(call))
        val target = call.path.removePrefix("/v2/live/")
        if (target != own && setOf(own, target) !in trusted) throw StandInWebServer.Failure(403, "NOT_PAIRED")
        return StandInWebServer.Reply(101, socket = { socket ->
            synchronized(this) {
                val room = rooms.getOrPut(target) { Room(target) }
                if (target == own) room.host = socket else room.guest = socket
                socket.send(jsonOf("type" to "connected").toString())
                socket.onText = { text -> synchronized(this) { if (socket === room.host) room.guest else room.host }?.send(text) }
                socket.onClose = {
                    synchronized(this) {
                        val other = if (socket === room.host) room.guest else room.host
                        if (socket === room.host) room.host = null else room.guest = null
                        if (room.host == null && room.guest == null) rooms.remove(target)
                        other
                    }?.send(jsonOf("type" to "closed").toString())
                }
                val host = room.host
                val guest = room.guest
                if (host != null && guest != null) listOf(host, guest).forEach { it.send(jsonOf("type" to "peer_ready").toString()) }
            }
        })
    }

    override fun close() = server.close()
}
