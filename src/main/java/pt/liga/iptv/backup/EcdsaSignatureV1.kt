/*
 * Converts a DER-encoded ECDSA signature, a SEQUENCE of two INTEGERs, into the fixed 64-byte form
 * with r followed by s. Nested helpers share one read offset: read advances it, readLength decodes
 * short lengths or one- and two-byte long lengths, and readScalar turns each INTEGER into a
 * 32-byte big-endian value. Truncation, non-minimal encoding, trailing bytes or a zero scalar all
 * throw IllegalArgumentException.
 */
package pt.liga.iptv.backup

object EcdsaSignatureV1 {

    fun derToP1363(der: ByteArray): ByteArray {
        var offset = 0

        fun read(): Int {
            if (offset >= der.size) {
                throw IllegalArgumentException("Assinatura truncada.")
            }
            return der[offset++].toInt() and 0xff
        }

        fun readLength(): Int {
            val first = read()
            // Long forms must be minimal: 0x81 needs a value of at least 0x80 and 0x82 at least
            // 0x100, and lengths above 65535 are rejected.
            if (first < 0x80) {
                return first
            }
            return when (first) {
                0x81 -> read().also {
                    require(it >= 0x80)
                }
                0x82 -> (read() shl 8 or read()).also {
                    require(it >= 0x100)
                }
                else -> throw IllegalArgumentException("Comprimento ASN.1 inválido.")
            }
        }

        fun readScalar(sequenceEnd: Int): ByteArray {
            require(read() == 0x02) { "Esperado inteiro ASN.1." }
            val length = readLength()
            // 33 bytes is the most a 32-byte value takes with its sign byte, and the bound against
            // sequenceEnd keeps the indexing below inside der.
            require(length in 1..33 && offset + length <= sequenceEnd)
            val start = offset
            offset += length

            // A 33-byte integer must be 0x00 followed by a high-bit byte, shorter ones must be
            // non-negative, and a leading zero is allowed only before a high-bit byte.
            val firstValueByte = der[start].toInt() and 0xff
            if (length == 33) {
                require(firstValueByte == 0 && (der[start + 1].toInt() and 0x80) != 0)
            } else {
                require(firstValueByte and 0x80 == 0)
            }
            if (length > 1 && firstValueByte == 0) {
                require(der[start + 1].toInt() and 0x80 != 0)
            }

            // Left-pad the scalar to 32 bytes, dropping a leading sign byte.
            val valueStart = if (length == 33) start + 1 else start
            val valueLength = if (length == 33) length - 1 else length
            // Example: a 31-byte r is copied to offset 1, leaving output[0] zero, while a 33-byte
            // r starting 00 8F drops the 00 and fills all 32 bytes.
            val output = ByteArray(32)
            der.copyInto(output, destinationOffset = 32 - valueLength, startIndex = valueStart, endIndex = valueStart + valueLength)
            require(output.any { it.toInt() != 0 }) { "Assinatura nula." }
            return output
        }

        require(read() == 0x30) { "Assinatura DER inválida." }
        val sequenceLength = readLength()
        val sequenceEnd = offset + sequenceLength
        // The outer length must end exactly at the array end, so bytes after the sequence are
        // rejected here.
        require(sequenceEnd == der.size)

        val r = readScalar(sequenceEnd)
        val s = readScalar(sequenceEnd)
        require(offset == sequenceEnd) { "Assinatura DER com dados adicionais." }
        return r + s
    }
}
