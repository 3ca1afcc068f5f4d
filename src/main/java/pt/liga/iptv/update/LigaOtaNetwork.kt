package pt.liga.iptv.update

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Executor OTA: threads próprias (daemon) para rede, hash e disco, fora de Main/Default.
 */
val ligaOtaDispatcher: CoroutineDispatcher = Executors.newCachedThreadPool { task ->
    Thread(task, "liga-ota").apply { isDaemon = true }
}.asCoroutineDispatcher()

/**
 * The dedicated HTTPS transport: its own OkHttp client, with the timeouts and redirect rule of the
 * manifest request.
 */
class LigaOtaNetwork {
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    suspend fun download(
        url: String,
        destination: File,
        expectedBytes: Long,
        onProgress: (Long) -> Unit,
    ): LigaOtaBytes = withContext(ligaOtaDispatcher) {
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/vnd.android.package-archive")
            .header("Accept-Encoding", "identity")
            .build()
        client.newCall(request).execute().use { response ->
            if (response.code != HttpURLConnection.HTTP_OK) throw LigaOtaResponseException(response.code)
            val body = response.body ?: throw IOException("Resposta sem conteúdo.")
            if (!ligaOtaAcceptLength(body.contentLength(), expectedBytes)) {
                throw IOException("Tamanho anunciado diferente do aprovado.")
            }
            body.byteStream().use { input -> saveLigaOtaStream(input, destination, expectedBytes, onProgress) }
        }
    }
}

/**
 * The last transport: a plain HttpURLConnection, with the same checks as the OkHttp one.
 */
suspend fun downloadLigaOtaUrlConnection(
    url: String,
    destination: File,
    expectedBytes: Long,
    onProgress: (Long) -> Unit,
): LigaOtaBytes = withContext(ligaOtaDispatcher) {
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
        instanceFollowRedirects = false
        connectTimeout = 12_000
        readTimeout = 30_000
        setRequestProperty("Accept", "application/vnd.android.package-archive")
        setRequestProperty("Accept-Encoding", "identity")
        useCaches = false
    }
    try {
        if (connection.responseCode != HttpURLConnection.HTTP_OK) throw LigaOtaResponseException(connection.responseCode)
        if (!ligaOtaAcceptLength(connection.contentLengthLong, expectedBytes)) {
            throw IOException("Tamanho anunciado diferente do aprovado.")
        }
        connection.inputStream.use { input -> saveLigaOtaStream(input, destination, expectedBytes, onProgress) }
    } finally {
        connection.disconnect()
    }
}

/**
 * Copies input into dest while hashing it, reporting the running count after each chunk. It stops
 * as soon as the count passes expectedSize, and between chunks when the coroutine is cancelled. A
 * short stream is returned as it is: the caller compares size and checksum with the manifest.
 */
suspend fun saveLigaOtaStream(
    input: InputStream,
    dest: File,
    expectedSize: Long,
    onProgress: (Long) -> Unit,
): LigaOtaBytes {
    val digest = MessageDigest.getInstance("SHA-256")
    var size = 0L
    dest.outputStream().use { output ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            currentCoroutineContext().ensureActive()
            val count = input.read(buffer)
            if (count < 0) break
            size += count
            if (size > expectedSize) throw IOException("Transferência excedeu tamanho aprovado.")
            output.write(buffer, 0, count)
            digest.update(buffer, 0, count)
            onProgress(size)
        }
    }
    return LigaOtaBytes(size, digest.digest().toHexStringCompat())
}
