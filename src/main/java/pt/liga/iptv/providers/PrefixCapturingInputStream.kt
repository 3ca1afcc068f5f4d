/*
 * Passes every read through while copying bytes into a shared prefix buffer until it fills; the
 * count and buffer sit in mutable holders so callers can inspect them afterwards.
 */
package pt.liga.iptv.providers

import java.io.FilterInputStream
import java.io.InputStream
import kotlin.jvm.internal.Ref

/** Passes reads through while copying the first bytes into [prefix]. */
class PrefixCapturingInputStream(
    private val captured: Ref.IntRef,
    private val prefix: Ref.ObjectRef<ByteArray>,
    input: InputStream,
) : FilterInputStream(input) {
    override fun read(): Int {
        val value = super.read()
        // Returns of -1 at end of stream are not stored.
        if (value >= 0 && captured.element < prefix.element.size) prefix.element[captured.element++] = value.toByte()
        return value
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val read = super.read(b, off, len)
        if (read > 0 && captured.element < prefix.element.size) {
            // Copies only what still fits, so a 10-byte buffer with 8 captured and a 5-byte read
            // takes 2.
            val count = minOf(read, prefix.element.size - captured.element)
            System.arraycopy(b, off, prefix.element, captured.element, count)
            captured.element += count
        }
        return read
    }
}
