/*
 * Fetches images over HTTP, shrinks them, and caches them twice: in an in-memory LRU and as files
 * in a size-bounded directory. Both caches use a SHA-256 key built from the URL and headers. A
 * load checks the URL, then memory, then takes a per-key mutex on the IO dispatcher. Under that
 * lock it tries the disk file, then a download. The download follows redirects by hand, and the
 * body is streamed to a .tmp file that is renamed only after older files are evicted. A shared
 * Counters object tallies hits, downloads, failures and bad URLs for a status string.
 */
package pt.liga.iptv.repository

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

/**
 * maxMemoryEntries only sizes the byte budget of the memory cache: it is clamped to 1..96, so the
 * default gives 96*512*512*2 = 50,331,648 bytes, which the 12 MiB cap lowers to 12,582,912.
 */
class ArtworkStore(
    private val directory: File,
    private val maxDiskBytes: Long = 32L * 1024L * 1024L,
    maxMemoryEntries: Int = 96
) {
    class Counters {
        @Volatile var memoryHits = 0
        @Volatile var diskHits = 0
        @Volatile var downloaded = 0
        @Volatile var failed = 0
        @Volatile var missing = 0
        @Volatile var invalid = 0
        val inFlight = ConcurrentHashMap<String, Mutex>()
    }

    /**
     * Limit on one downloaded body, enforced while streaming in saveBody, so an oversized response
     * is dropped before it is fully written.
     */
    private val maxImageBytes = 4L * 1024L * 1024L
    /**
     * Automatic redirects are off so download can inspect each hop itself; callTimeout bounds each
     * request, so a chain of hops can take longer in total.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(Duration.ofSeconds(15))
        .connectTimeout(Duration.ofSeconds(8))
        .readTimeout(Duration.ofSeconds(15))
        .build()

    // Memory budget in bytes: roughly one 512x512 RGB_565 bitmap per entry, capped at 12 MiB.
    private val memory = object : LruCache<String, Bitmap>(
        minOf(12 * 1024 * 1024, maxMemoryEntries.coerceIn(1, 96) * 512 * 512 * 2)
    ) {
        // Measuring entries in bytes makes the constructor budget a byte limit; a 512x512 RGB_565
        // bitmap counts as 524,288.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    private val counters = Counters()

    /**
     * The cache figure is memory hits plus disk hits; the fields are read without the lock.
     */
    val honestCounters: String
        get() = "logos/posters: cache ${counters.diskHits + counters.memoryHits} " +
            "(memória ${counters.memoryHits}, disco ${counters.diskHits}), " +
            "descarregados ${counters.downloaded}, falhados ${counters.failed}, " +
            "sem URL ${counters.missing}, inválidos ${counters.invalid}"

    fun noteMissingUrl() { synchronized(counters) { counters.missing++ } }

    fun noteInvalidUrl() { synchronized(counters) { counters.invalid++ } }

    /**
     * Headers are sorted case-insensitively and names lowercased, so header order and name case do
     * not change the key, while NUL separators keep the URL and pairs apart; {Referer=x, accept=y}
     * yields url\0accept=y\0referer=x.
     */
    private fun cacheKey(request: ArtworkRequest): String {
        val material = buildString {
            append(request.url)
            request.headers.toSortedMap(String.CASE_INSENSITIVE_ORDER).forEach { (name, value) ->
                append('\u0000').append(name.lowercase()).append('=').append(value)
            }
        }
        // The 32 digest bytes become 64 hex characters, used both as the memory key and as the
        // disk file name.
        return MessageDigest.getInstance("SHA-256").digest(material.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    suspend fun load(url: String): Bitmap? = load(ArtworkRequest(url))

    /**
     * A blank URL is counted as missing and an unparseable or non-http(s) one as invalid; the
     * memory fast path runs on the caller's dispatcher without taking any lock.
     */
    suspend fun load(request: ArtworkRequest): Bitmap? {
        if (request.url.isBlank()) {
            noteMissingUrl()
            return null
        }
        if (request.url.toHttpUrlOrNull() == null) {
            noteInvalidUrl()
            return null
        }
        val key = cacheKey(request)
        memory.get(key)?.let { synchronized(counters) { counters.memoryHits++ }; return it }
        return withContext(Dispatchers.IO) {
            // One lock per key so concurrent requests for the same image download it only once.
            val lock = counters.inFlight.getOrPut(key) { Mutex() }
            // remove(key, lock) deletes the entry only while it still maps to this same mutex, so
            // a mutex put there by a later request is left alone.
            try {
                lock.withLock { loadLocked(key, request) }
            } finally {
                counters.inFlight.remove(key, lock)
            }
        }
    }

    private fun loadLocked(key: String, request: ArtworkRequest): Bitmap? {
        // Checked again because another coroutine holding this lock may have filled the cache
        // while this one waited.
        memory.get(key)?.let { synchronized(counters) { counters.memoryHits++ }; return it }
        directory.mkdirs()
        val file = File(directory, key)
        // A zero-length or undecodable file is deleted and replaced by a fresh download.
        if (file.isFile && file.length() > 0L) {
            decode(file)?.let { bitmap ->
                synchronized(counters) { counters.diskHits++ }
                memory.put(key, bitmap)
                return bitmap
            }
            file.delete()
        }
        return try {
            download(request, file)
            // Turning an undecodable download into an exception sends it through the failure path,
            // which counts it and deletes the file.
            val bitmap = decode(file) ?: throw IOException("imagem não descodificável")
            synchronized(counters) { counters.downloaded++ }
            memory.put(key, bitmap)
            bitmap
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            synchronized(counters) { counters.failed++ }
            file.delete()
            null
        }
    }

    private fun download(request: ArtworkRequest, file: File) {
        var target = request.url.toHttpUrlOrNull() ?: throw IOException("URL de imagem inválido")
        if (target.username.isNotEmpty() || target.password.isNotEmpty()) throw IOException("credenciais em URL")
        var headers = request.headers
        // The loop index is it; at most five requests are made, and a redirect on the fifth
        // throws, so at most four redirects are followed.
        repeat(5) {
            val call = http.newCall(
                Request.Builder().url(target).apply {
                    headers.forEach { (name, value) -> header(name, value) }
                }.build()
            )
            call.execute().use { response ->
                if (response.code in listOf(301, 302, 303, 307, 308)) {
                    if (it == 4) throw IOException("demasiados redireccionamentos")
                    val location = response.header("Location") ?: throw IOException("redirecção sem destino")
                    // Location may be relative and is resolved against the current URL.
                    val next = target.resolve(location) ?: throw IOException("redirecção inválida")
                    // An https hop may not lead to plain http.
                    if (target.scheme == "https" && next.scheme != "https") throw IOException("downgrade HTTPS")
                    if (next.username.isNotEmpty() || next.password.isNotEmpty()) {
                        throw IOException("credenciais em URL")
                    }
                    // Custom headers are only sent to the original origin.
                    if (next.scheme != target.scheme ||
                        next.host != target.host ||
                        next.port != target.port
                    ) headers = emptyMap()
                    target = next
                    // Ends this request and continues with the next loop pass using the new target
                    // and headers.
                    return@repeat
                }
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                val body = response.body ?: throw IOException("imagem sem conteúdo")
                val type = body.contentType()?.toString()?.lowercase().orEmpty()
                // A missing content type passes this check; only text, JSON and XML types are
                // refused.
                if (type.startsWith("text/") || type.contains("json") || type.contains("xml")) {
                    throw IOException("resposta não é imagem")
                }
                saveBody(body, file)
                return
            }
        }
        throw IOException("redireccionamento não concluído")
    }

    private fun saveBody(body: ResponseBody, file: File) {
        // The temporary file lives in the same directory, so the final rename stays on one
        // filesystem.
        val temporary = File(directory, "${file.name}.tmp")
        var total = 0L
        try {
            body.byteStream().use { input ->
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        total += count
                        // Checked before writing, so the temporary file never holds more than
                        // maxImageBytes.
                        if (total > maxImageBytes) throw IOException("imagem demasiado grande")
                        output.write(buffer, 0, count)
                    }
                }
            }
            if (total == 0L) throw IOException("imagem vazia")
            // Eviction runs before the rename, so the new file is not counted among the files
            // considered for deletion.
            evictIfNeeded(total, temporary)
            if (!temporary.renameTo(file)) throw IOException("falhou gravação da imagem")
        } catch (error: Throwable) {
            temporary.delete()
            throw error
        }
    }

    /**
     * The first pass reads only dimensions; a file BitmapFactory cannot parse leaves them
     * non-positive and yields null.
     */
    private fun decode(file: File): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Downsample by powers of two until the longest side is at most 512 px.
        var sample = 1
        // For 1920x1080 the sample goes 1, 2, 4: 1920/2 = 960 > 512, then 1920/4 = 480, so
        // decoding uses inSampleSize 4.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 512) sample *= 2
        BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply {
                inSampleSize = sample
                // RGB_565 uses 2 bytes per pixel and has no alpha, matching the memory budget
                // arithmetic.
                inPreferredConfig = Bitmap.Config.RGB_565
            }
        )
    }.getOrNull()

    // Deletes the oldest cached files until the incoming one fits in the disk budget.
    private fun evictIfNeeded(incoming: Long, temporary: File) {
        // Leftover .tmp files are ignored; if the directory cannot be listed, nothing is evicted.
        val files = directory.listFiles()?.filter { it.isFile && it != temporary && !it.name.endsWith(".tmp") }
            ?: return
        var current = files.sumOf { it.length() }
        // Oldest lastModified first: with 30 MiB stored, 3 MiB incoming and a 32 MiB budget, files
        // are deleted until at most 29 MiB remain.
        files.sortedBy { it.lastModified() }.forEach { old ->
            if (current + incoming <= maxDiskBytes) return
            current -= old.length()
            old.delete()
        }
    }
}
