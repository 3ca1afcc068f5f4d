package pt.liga.iptv.providers

import java.io.FilterReader
import java.io.IOException
import java.io.Reader

import pt.liga.iptv.domain.ProviderFailure

/**
 * Limita o número de caracteres lidos do Reader subjacente; ao exceder o
 * limite lança ProviderFailure com o motivo LIMIT.
 */
internal class MetadataReader(
    input: Reader,
    private val limit: Int = 1024 * 1024,
    private val stage: String = "stalker-control-size",
) : FilterReader(input) {
    /**
     * The upper bound keeps limit - consumed + 1 from overflowing Int.
     */
    init { require(limit > 0 && limit < Int.MAX_VALUE) }
    private var consumed = 0

    @Throws(IOException::class)
    override fun read(buffer: CharArray, offset: Int, length: Int): Int {
        // Comparing offset with buffer.size - length avoids overflow in offset + length.
        require(offset >= 0 && length >= 0 && offset <= buffer.size - length)
        if (length == 0) return 0
        // Example: limit 10 and consumed 8 asks for up to 3 characters. Getting 3 back means the
        // limit was exceeded.
        val room = (limit - consumed) + 1
        val count = super.read(buffer, offset, minOf(length, room))
        if (count > 0) {
            // O +1 serve apenas para detectar excesso; esse carácter nunca é devolvido.
            if (count > limit - consumed) throw ProviderFailure(ProviderFailure.Reason.LIMIT, stage = stage)
            consumed += count
        }
        return count
    }

    @Throws(IOException::class)
    override fun read(): Int {
        val value = super.read()
        if (value >= 0) {
            // A character that arrives once exactly limit characters were read triggers the
            // failure. End of stream (-1) never counts.
            if (consumed == limit) throw ProviderFailure(ProviderFailure.Reason.LIMIT, stage = stage)
            consumed += 1
        }
        return value
    }
}
