package pt.liga.iptv.providers

import java.util.Locale
import okhttp3.Response

/**
 * Process-wide figures of the most recent EPG load; only record changes them.
 */
internal object EpgTransferEvidence {
    @Volatile
    var lastBytes: Long = 0
        private set

    @Volatile
    var lastParseMs: Long = 0
        private set

    @Volatile
    var lastGzip: Int = 0
        private set

    /** Record one EPG load's size, parse time and gzip flag; the last call wins. */
    fun record(bytes: Long, parseMs: Long, gzip: Boolean) {
        lastBytes = bytes
        lastParseMs = parseMs
        // Stored as 1 or 0 so snapshot returns plain numbers.
        lastGzip = if (gzip) 1 else 0
    }

    /** The last recorded bytes, parse time and gzip flag. */
    fun snapshot(): Triple<Long, Long, Int> = Triple(lastBytes, lastParseMs, lastGzip)

    /** Whether the response headers declare a gzip body. */
    fun bodyIsGzipCompressed(response: Response): Boolean {
        val encoding = response.header("Content-Encoding").orEmpty().lowercase(Locale.ROOT)
        // Substring test, so "x-gzip" or "gzip, br" also counts.
        if ("gzip" in encoding) return true
        val contentType = response.header("Content-Type").orEmpty().lowercase(Locale.ROOT)
        return "gzip" in contentType || "x-gzip" in contentType
    }
}
