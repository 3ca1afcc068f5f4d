// Stand-in for the update server https://liga-updates.example, on port 443 of the address stubs/hosts gives it (StandInTls).
// GET /v1/latest: 204 while no release is given, else the manifest, computed from the release APK
// (package, version code and name read by aapt; size and SHA-256 of the bytes) and from
// stubs/update/release.json (channel, announced signer digest, minSdk, notes).
// GET /v1/apk/{versionCode}: the APK's bytes, or 404 for any other version.
package pt.liga.iptv.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue

class UpdateServer(private val release: File?, data: File = File("stubs/update/release.json")) : AutoCloseable {
    private val manifest: JsonObject? = release?.let { file ->
        val apk = file.readBytes()
        val badging = ProcessBuilder("aapt", "dump", "badging", file.path).start().inputStream.bufferedReader().readText()
        val found = Regex("package: name='([^']*)' versionCode='(\\d+)' versionName='([^']*)'").find(badging)
            ?: error("Not an APK: $file")
        JsonParser.parseString(data.readText()).asJsonObject.apply {
            addProperty("packageName", found.groupValues[1])
            addProperty("versionCode", found.groupValues[2].toLong())
            addProperty("versionName", found.groupValues[3])
            addProperty("bytes", apk.size.toLong())
            addProperty("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
        }
    }

    /** Pause between 64 KiB chunks of the APK, to stand in for a slow link. */
    @Volatile var chunkDelayMs = 0L

    /** Bytes written for each APK response once it ends, whole or cut off by the client. */
    val apkSends = LinkedBlockingQueue<Long>()

    private val server = standInHttpsServer("liga-updates.example").apply {
        createContext("/v1/latest") { exchange -> try { latest(exchange) } finally { exchange.close() } }
        createContext("/v1/apk/") { exchange -> try { apk(exchange) } finally { exchange.close() } }
        start()
    }

    private fun latest(exchange: HttpExchange) {
        val body = manifest?.toString()?.toByteArray() ?: return exchange.sendResponseHeaders(204, -1)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun apk(exchange: HttpExchange) {
        // Read at each request, as a server serves the file it holds now.
        val bytes = release?.takeIf { exchange.requestURI.path == "/v1/apk/${manifest!!.get("versionCode").asLong}" }
            ?.readBytes() ?: return exchange.sendResponseHeaders(404, -1)
        exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        var sent = 0
        try {
            while (sent < bytes.size) {
                val count = minOf(64 * 1024, bytes.size - sent)
                exchange.responseBody.write(bytes, sent, count)
                exchange.responseBody.flush()
                sent += count
                if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs)
            }
        } catch (_: IOException) {
        } finally {
            apkSends.add(sent.toLong())
        }
    }

    override fun close() = server.stop(0)
}
