// Stand-in for the portal server https://liga-portal.example, on port 443 of the address stubs/hosts gives it (StandInWebServer).
// In memory: registered devices (v1 with an enrollment code of stubs/liga-servers.json, v2 under a
// numeric id that the identity stand-in must have assigned to the same keys), their encrypted
// source deliveries (send, inbox, ack) and offline backups (init, upload, inbox, download, ack,
// status). Device signatures and single-use challenges are checked for real (DeviceRecords).
package pt.liga.iptv.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

class PortalServer(private val identity: IdentityServer) : AutoCloseable {
    private class Device(val record: DeviceRecord, val publicId: String?)
    private class Delivery(val id: String, val recipient: Device, val body: JsonObject) { var state = "pending" }
    private class Backup(
        val id: String, val sender: Device, val recipient: Device, val keyId: String, val wrapped: String,
        val sha256: String, val length: Int, val token: String, val expiresAt: Long,
    ) {
        var state = "awaiting"
        var bytes: ByteArray? = null
    }

    private val random = SecureRandom()
    private val challenges = Challenges(StandInSettings.seconds("challengeSeconds") * 1000)
    private val backupMs = StandInSettings.seconds("backupSeconds") * 1000
    private val devices = mutableMapOf<String, Device>()
    private val deliveries = mutableListOf<Delivery>()
    private val backups = mutableMapOf<String, Backup>()
    private val server = StandInWebServer("liga-portal.example") { call -> synchronized(this) { route(call) } }

    private fun route(call: StandInWebServer.Call): StandInWebServer.Reply {
        val upload = Regex("^/api/v2/backups/([0-9a-f-]{36})/upload$").matchEntire(call.path)
        if (call.method == "PUT" && upload != null) return upload(call, upload.groupValues[1])
        val download = Regex("^/api/v2/backups/([0-9a-f-]{36})/download$").matchEntire(call.path)
        if (call.method == "GET" && download != null) {
            val backup = backup(authenticate(call), download.groupValues[1], asRecipient = true)
            if (state(backup) != "pending") throw StandInWebServer.Failure(409, "BACKUP_NOT_PENDING")
            return StandInWebServer.Reply(200, backup.bytes!!, mapOf("X-Liga-Backup-SHA256" to backup.sha256, "Content-Type" to "application/octet-stream"))
        }
        if (call.method != "POST") throw StandInWebServer.Failure(405, "INVALID_REQUEST")
        return when (call.path) {
            "/api/v1/devices/challenge" -> {
                val id = call.json().text("deviceId")
                if (id !in devices) throw StandInWebServer.Failure(404, "DEVICE_NOT_FOUND")
                ok("challenge" to challenges.issue(id))
            }
            "/api/v1/devices/register" -> {
                val codes = StandInSettings.values.getAsJsonArray("enrollmentCodes").map { it.asString }
                if (call.header("X-Liga-Enrollment") !in codes) throw StandInWebServer.Failure(403, "ENROLLMENT_REQUIRED")
                save(Device(DeviceRecord.fromRegistration(call.json()), null))
            }
            "/api/v2/devices/register" -> {
                val body = call.json()
                val publicId = body.text("publicId")
                val record = DeviceRecord.fromRegistration(body.getAsJsonObject("registration") ?: throw StandInWebServer.Failure(400, "INVALID_REQUEST"))
                if (identity.device(publicId)?.sameKeys(record) != true) throw StandInWebServer.Failure(403, "NUMERIC_IDENTITY_NOT_PROVEN")
                save(Device(record, publicId))
            }
            "/api/v1/destinations/keys", "/api/v2/destinations/keys" -> {
                val numeric = call.path.startsWith("/api/v2/")
                ok("destinations" to JsonArray().apply {
                    call.json().getAsJsonArray("deviceIds").forEach { id ->
                        val device = destination(id.asString, numeric)
                        add(jsonOf("deviceId" to id.asString, "encryptionKey" to device.record.encryptionKey, "keyId" to device.record.keyId))
                    }
                })
            }
            else -> signed(call, authenticate(call))
        }
    }

    private fun save(device: Device): StandInWebServer.Reply {
        devices[device.record.deviceId]?.let { known ->
            if (!known.record.sameKeys(device.record)) throw StandInWebServer.Failure(409, "DEVICE_ID_TAKEN")
        }
        if (device.publicId != null && devices.values.any { it.publicId == device.publicId && !it.record.sameKeys(device.record) }) {
            throw StandInWebServer.Failure(409, "DEVICE_ID_TAKEN")
        }
        // The same keys registering again stay the same recipient of what waits for them.
        devices.merge(device.record.deviceId, device) { known, again -> if (known.publicId == again.publicId) known else again }
        return ok("deviceId" to (device.publicId ?: device.record.deviceId), "keyId" to device.record.keyId)
    }

    private fun destination(id: String, numeric: Boolean): Device =
        devices.values.firstOrNull { if (numeric) it.publicId == id else it.publicId == null && it.record.deviceId == id }
            ?: throw StandInWebServer.Failure(404, "DESTINATION_NOT_REGISTERED")

    private fun authenticate(call: StandInWebServer.Call): Device {
        val device = devices[call.header("X-Liga-Device")] ?: throw StandInWebServer.Failure(401, "UNAUTHENTICATED")
        challenges.verify(call, device.record.deviceId, device.record)
        return device
    }

    private fun signed(call: StandInWebServer.Call, device: Device): StandInWebServer.Reply {
        val body = call.json()
        return when (call.path) {
            "/api/v1/devices/send", "/api/v2/devices/send" -> {
                val items = body.getAsJsonArray("deliveries") ?: throw StandInWebServer.Failure(400, "INVALID_REQUEST")
                if (items.size() !in 1..5) throw StandInWebServer.Failure(400, "DEVICE_DESTINATION_LIMIT")
                val queued = items.map { element ->
                    val item = element.asJsonObject
                    val recipient = destination(item.text("deviceId"), call.path.startsWith("/api/v2/"))
                    if (recipient.record.keyId != item.text("keyId")) throw StandInWebServer.Failure(409, "UNKNOWN_OR_CHANGED_DESTINATION")
                    listOf("iv", "wrappedKey", "ciphertext").forEach { item.text(it) }
                    Delivery(UUID.randomUUID().toString(), recipient, item)
                }
                deliveries += queued
                ok("state" to "queued", "batchId" to UUID.randomUUID().toString(), "recipientCount" to queued.size)
            }
            "/api/v1/devices/inbox" -> ok("deliveries" to JsonArray().apply {
                deliveries.filter { it.recipient === device && it.state == "pending" }.forEach {
                    add(jsonOf("deliveryId" to it.id, "keyId" to it.body.text("keyId"), "wrappedKey" to it.body.text("wrappedKey"),
                        "iv" to it.body.text("iv"), "ciphertext" to it.body.text("ciphertext")))
                }
            })
            "/api/v1/devices/ack" -> {
                val status = body.text("status")
                val delivery = deliveries.firstOrNull { it.id == body.text("deliveryId") && it.recipient === device }
                    ?: throw StandInWebServer.Failure(404, "NOT_FOUND")
                if (delivery.state != "pending" || status !in setOf("applied", "rejected", "failed")) throw StandInWebServer.Failure(409, "ACK_NOT_PENDING")
                delivery.state = status
                ok("state" to status)
            }
            "/api/v2/backups/init" -> {
                if (device.publicId == null) throw StandInWebServer.Failure(403, "NUMERIC_IDENTITY_NOT_PROVEN")
                val recipient = destination(body.text("destinationId"), numeric = true)
                if (recipient.record.keyId != body.text("keyId")) throw StandInWebServer.Failure(409, "UNKNOWN_OR_CHANGED_DESTINATION")
                val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
                val backup = Backup(UUID.randomUUID().toString(), device, recipient, body.text("keyId"), body.text("wrappedRecoveryKey"),
                    body.text("sha256"), body.text("byteLength").toInt(), token, System.currentTimeMillis() + backupMs)
                backups[backup.id] = backup
                ok("transferId" to backup.id, "uploadToken" to token, "expiresAt" to backup.expiresAt)
            }
            "/api/v2/backups/inbox" -> ok("pending" to JsonArray().apply {
                backups.values.filter { it.recipient === device && state(it) == "pending" }.forEach {
                    add(jsonOf("transferId" to it.id, "deviceId" to device.publicId, "keyId" to it.keyId, "wrappedRecoveryKey" to it.wrapped,
                        "sha256" to it.sha256, "byteLength" to it.length, "expiresAt" to it.expiresAt))
                }
            })
            "/api/v2/backups/ack" -> {
                val backup = backup(device, body.text("transferId"), asRecipient = true)
                val action = body.text("action")
                if (state(backup) != "pending" || action !in setOf("stored", "rejected")) throw StandInWebServer.Failure(409, "ACK_NOT_PENDING")
                backup.state = action
                backup.bytes = null
                ok("state" to action)
            }
            "/api/v2/backups/status" -> ok("state" to state(backup(device, body.text("transferId"), asRecipient = false)))
            else -> throw StandInWebServer.Failure(404, "NOT_FOUND")
        }
    }

    private fun upload(call: StandInWebServer.Call, id: String): StandInWebServer.Reply {
        val backup = backups[id]?.takeIf { call.header("Authorization") == "Bearer ${it.token}" && state(it) == "awaiting" }
            ?: throw StandInWebServer.Failure(401, "UNAUTHENTICATED")
        val digest = MessageDigest.getInstance("SHA-256").digest(call.body).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        if (call.body.size != backup.length || digest != backup.sha256) throw StandInWebServer.Failure(400, "INVALID_REQUEST")
        backup.bytes = call.body
        backup.state = "pending"
        return ok("state" to "pending")
    }

    private fun backup(device: Device, id: String, asRecipient: Boolean): Backup =
        backups[id]?.takeIf { it.recipient === device || (!asRecipient && it.sender === device) }
            ?: throw StandInWebServer.Failure(404, "NOT_FOUND")

    private fun state(backup: Backup): String {
        if (backup.state in setOf("awaiting", "pending") && backup.expiresAt < System.currentTimeMillis()) {
            backup.state = "expired"
            backup.bytes = null
        }
        return backup.state
    }

    override fun close() = server.close()
}
