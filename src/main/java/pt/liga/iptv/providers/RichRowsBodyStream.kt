package pt.liga.iptv.providers

import java.io.FilterInputStream
import java.io.InputStream
import kotlin.jvm.internal.Ref

/**
 * Adds the time spent blocked in reads to reads, and sets reachedEnd once the stream returns -1.
 */
private class RichRowsBodyStream(
    private val reads: Ref.LongRef,
    private val reachedEnd: Ref.BooleanRef,
    input: InputStream
) : FilterInputStream(input) {
    override fun read(): Int {
        val started = System.nanoTime()
        return try { super.read().also { if (it < 0) reachedEnd.element = true } }
        finally { reads.element += System.nanoTime() - started }
    }
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val started = System.nanoTime()
        return try { `in`.read(buffer, offset, length).also { if (it < 0) reachedEnd.element = true } }
        finally { reads.element += System.nanoTime() - started }
    }
}
