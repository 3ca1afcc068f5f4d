package pt.liga.iptv.providers

import java.io.BufferedInputStream
import java.io.InputStream
import java.util.zip.GZIPInputStream

/**
 * Decompresses only a genuine gzip stream, detected by inspecting the stream
 * magic instead of trusting headers; any other stream is returned buffered.
 */
internal fun InputStream.uncompressed(): InputStream {
    // Reuses an existing buffer so the mark below works on the same stream.
    val buffered = if (this is BufferedInputStream) this else BufferedInputStream(this, 8192)
    // The mark must come before reading so reset puts both probe bytes back.
    buffered.mark(2)
    val first = buffered.read()
    val second = buffered.read()
    buffered.reset()
    // An empty or one-byte stream yields -1 here and is returned buffered.
    return if (first == 0x1f && second == 0x8b) GZIPInputStream(buffered, 8192) else buffered
}
