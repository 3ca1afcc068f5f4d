/*
 * Downloads a playlist over HTTP into a private temporary file, fingerprints it, hands the file to
 * a caller, then deletes it. acquire holds a mutex for the whole transfer, so each spool runs one
 * download at a time and cleanup never races a write. While streaming, it enforces a byte cap, a
 * free-space reserve and an overall deadline, and maps each breach to a ProviderFailure reason. It
 * computes a SHA-256 of the raw bytes and a second digest of lines with their query strings cut
 * off. consume sees the file only inside the lock, before the finally block deletes it.
 */
package pt.liga.iptv.providers

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.SourceConfig

/**
 * maxBytes caps the body size, reserveBytes is the free space the directory must keep, and
 * deadlineMillis bounds the whole transfer (15 minutes by default).
 */
class PlaylistSpool(
    private val directory: File,
    private val maxBytes: Long = 256L * 1024 * 1024,
    private val reserveBytes: Long = 64L * 1024 * 1024,
    private val deadlineMillis: Long = 15 * 60_000L,
) {
    /**
     * Shared by acquire and cleanup, so cleanupFiles never deletes a pending file that another
     * call on this spool is still writing.
     */
    private val mutex = Mutex()

    suspend fun cleanup() = mutex.withLock { cleanupFiles() }

    suspend fun <T> acquire(
        http: HttpTransport,
        config: SourceConfig,
        metrics: TransferMetrics,
        progress: suspend () -> Unit,
        fingerprint: suspend (sha256: String, sizeBytes: Long, channelSha256: String) -> Unit = { _, _, _ -> },
        responseMeta: suspend (code: Int, contentType: String?, contentLength: Long) -> Unit = { _, _, _ -> },
        consume: suspend (file: File, finalEndpoint: String?, charset: String?) -> T,
    ): T = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (!directory.isDirectory && !directory.mkdirs()) {
                throw ProviderFailure(ProviderFailure.Reason.STORAGE, stage = "m3u-spool")
            }
            // Permissions are first cleared for everyone, then granted to the owner only, which
            // leaves the directory owner-only.
            directory.setReadable(false, false)
            directory.setWritable(false, false)
            directory.setExecutable(false, false)
            directory.setReadable(true, true)
            directory.setWritable(true, true)
            directory.setExecutable(true, true)
            // Runs under the lock, so any pending file found here was left by an earlier call
            // whose delete failed.
            cleanupFiles()
            if (directory.usableSpace < reserveBytes) {
                throw ProviderFailure(ProviderFailure.Reason.SPACE, stage = "m3u-download")
            }
            // The "pending-" prefix and ".m3u" suffix match the filter in cleanupFiles.
            val file = File.createTempFile("pending-", ".m3u", directory)
            file.setReadable(false, false)
            file.setWritable(false, false)
            file.setReadable(true, true)
            file.setWritable(true, true)
            // Holds the thrown error so that the finally block can attach a delete failure to it
            // as suppressed instead of replacing it.
            var failure: Throwable? = null
            try {
                // Starts as the configured endpoint and is replaced by the URL of the request that
                // produced the response.
                var finalEndpoint: String? = config.endpoint
                var charset: String? = null
                val fileDigest = MessageDigest.getInstance("SHA-256")
                // Hashes every line with its query string cut off, so rotating tokens don't change it.
                val channelDigest = MessageDigest.getInstance("SHA-256")
                val normalizer = StringBuilder()
                try {
                    withTimeout(deadlineMillis) {
                        http.read(config.endpoint, DefaultHttpHeaders.withBrowserUserAgent(config.headers), allowHttp = true, metrics = metrics) { response ->
                            finalEndpoint = response.request.url.toString()
                            // Null when the body has no content type or the type names no charset.
                            charset = response.body!!.contentType()?.charset()?.name()
                            responseMeta(
                                response.code,
                                response.header("Content-Type").orEmpty(),
                                response.header("Content-Length")?.toLongOrNull() ?: -1,
                            )
                            // An unknown length is -1 and passes this check, so the running byte
                            // count below is the real limit.
                            val declared = response.body!!.contentLength()
                            if (declared > maxBytes) throw ProviderFailure(ProviderFailure.Reason.SPACE, stage = "m3u-download")
                            val stream = try {
                                FileOutputStream(file).buffered(64 * 1024)
                            } catch (error: IOException) {
                                throw ProviderFailure(ProviderFailure.Reason.STORAGE, stage = "m3u-spool")
                            }
                            stream.use { output ->
                                val input = response.body!!.byteStream()
                                val buffer = ByteArray(64 * 1024)
                                var nextSpaceCheck = 0L
                                while (true) {
                                    currentCoroutineContext().ensureActive()
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    // Uses metrics.bytes, which this loop never updates itself, so
                                    // the cap depends on the transport counting bytes before the
                                    // read returns.
                                    if (metrics.bytes > maxBytes) {
                                        throw ProviderFailure(ProviderFailure.Reason.SPACE, stage = "m3u-download")
                                    }
                                    // Free space is rechecked once the byte count reaches the next
                                    // 4 MiB mark: with checks at 0 and then 4 MiB, a read ending
                                    // at 3 MiB does not recheck.
                                    if (metrics.bytes >= nextSpaceCheck) {
                                        if (directory.usableSpace < reserveBytes) {
                                            throw ProviderFailure(ProviderFailure.Reason.SPACE, stage = "m3u-spool")
                                        }
                                        nextSpaceCheck = metrics.bytes + 4L * 1024 * 1024
                                    }
                                    try {
                                        output.write(buffer, 0, read)
                                        fileDigest.update(buffer, 0, read)
                                        // ISO-8859-1 maps each byte to exactly one char, so a
                                        // multibyte sequence split across two reads is still kept
                                        // intact and '\n' is found byte for byte.
                                        normalizer.append(String(buffer, 0, read, Charsets.ISO_8859_1))
                                        var start = 0
                                        while (true) {
                                            val end = normalizer.indexOf('\n', start)
                                            if (end < 0) break
                                            channelDigest.update(
                                                normalizer.substring(start, end)
                                                    .substringBefore('?')
                                                    .toByteArray(Charsets.UTF_8),
                                            )
                                            channelDigest.update(0)
                                            start = end + 1
                                        }
                                        // Keeps only the unterminated tail for the next chunk, so
                                        // the buffer holds at most one partial line.
                                        if (start > 0) normalizer.delete(0, start)
                                    } catch (error: IOException) {
                                        throw ProviderFailure(ProviderFailure.Reason.STORAGE, stage = "m3u-spool")
                                    }
                                    progress()
                                }
                                try {
                                    output.flush()
                                } catch (error: IOException) {
                                    throw ProviderFailure(ProviderFailure.Reason.STORAGE, stage = "m3u-spool")
                                }
                            }
                        }
                    }
                } catch (e: TimeoutCancellationException) {
                    // Rethrows plain cancellation if the caller's own coroutine was cancelled, so
                    // only this spool's deadline is reported as TIMEOUT.
                    currentCoroutineContext().ensureActive()
                    metrics.failed("prazo-total")
                    throw ProviderFailure(
                        ProviderFailure.Reason.TIMEOUT,
                        stage = "m3u-download",
                        transportPhase = metrics.phase,
                    )
                }
                metrics.finish()
                progress()
                // The last line may have no trailing newline.
                if (normalizer.isNotEmpty()) {
                    channelDigest.update(normalizer.toString().substringBefore('?').toByteArray(Charsets.UTF_8))
                    channelDigest.update(0)
                    normalizer.clear()
                }
                // Lowercase hex, high nibble first: the byte 0x3f becomes "3f" and a 32-byte
                // digest becomes 64 chars.
                fun hex(bytes: ByteArray): String {
                    val digits = "0123456789abcdef"
                    return CharArray(bytes.size * 2) { index ->
                        val value = bytes[index / 2].toInt() and 0xff
                        digits[if (index % 2 == 0) value ushr 4 else value and 0xf]
                    }.concatToString()
                }
                fingerprint(hex(fileDigest.digest()), file.length(), hex(channelDigest.digest()))
                // The file is deleted right after this returns, so consume must finish reading it
                // inside the callback; its result is acquire's result.
                consume(file, finalEndpoint, charset)
            } catch (error: Throwable) {
                // Marks the transfer failed with metrics.timeoutKind only while metrics.transferMs
                // is still 0; a nonzero value skips the call.
                if (metrics.transferMs == 0L) {
                    metrics.failed(metrics.timeoutKind)
                }
                failure = error
                throw error
            } finally {
                // A failed delete becomes a STORAGE error when nothing else was thrown; otherwise
                // it is suppressed on the original error, which keeps propagating.
                if (file.exists() && !file.delete()) {
                    val cleanup = ProviderFailure(ProviderFailure.Reason.STORAGE, stage = "m3u-cleanup")
                    if (failure == null) throw cleanup
                    failure.addSuppressed(cleanup)
                }
            }
        }
    }

    /**
     * A missing directory or a null listing deletes nothing. The first file that cannot be deleted
     * throws, and any later matches are left in place.
     */
    private fun cleanupFiles() {
        if (!directory.exists()) return
        directory.listFiles { file -> file.name.startsWith("pending-") && file.name.endsWith(".m3u") }
            ?.forEach {
                if (!it.delete()) throw ProviderFailure(ProviderFailure.Reason.STORAGE, stage = "m3u-cleanup")
            }
    }

    companion object {
        /**
         * Each spool gets its own randomly named subdirectory under java.io.tmpdir, which acquire
         * creates on first use.
         */
        fun jvmTemporary(): PlaylistSpool =
            PlaylistSpool(File(System.getProperty("java.io.tmpdir"), "liga-playlist-${UUID.randomUUID()}"))
    }
}
