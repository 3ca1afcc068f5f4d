package pt.liga.iptv.providers

import pt.liga.iptv.domain.StreamKind

/**
 * Classificação e diagnóstico puros de um stream a partir de prova (bytes iniciais + Content-Type).
 */
object StreamClassification {

    const val NESTED_PLAYLIST_CAUSE = "a entrada aponta para outra lista de canais, não para um stream"

    const val PROBE_BYTES = 512

    fun classify(contentType: String?, bodyPrefix: ByteArray): StreamKind {
        val ct = contentType.orEmpty().lowercase()
        // The probe never looks past PROBE_BYTES, and copyOf with the smaller size never pads a
        // short body.
        val bounded = bodyPrefix.copyOf(minOf(PROBE_BYTES, bodyPrefix.size))
        // Remove BOM UTF-8 (EF BB BF) para que "#EXTM3U" apareça no início do texto.
        val hasBom = bounded.size >= 3 &&
            bounded[0] == 0xEF.toByte() && bounded[1] == 0xBB.toByte() && bounded[2] == 0xBF.toByte()
        val stripped = if (hasBom) bounded.copyOfRange(3, bounded.size) else bounded
        // ISO-8859-1 maps each byte to exactly one char, so decoding never fails on binary data
        // and text offsets match byte offsets.
        val text = stripped.toString(Charsets.ISO_8859_1).trimStart()

        // 1. Playlist M3U/HLS
        if (ct.contains("mpegurl") || ct.contains("m3u8")
            || text.startsWith("#EXTM3U", ignoreCase = true)
        ) return StreamKind.HLS

        // 2. MPEG-TS (Content-Type de TS ou sync bytes)
        if (ct.contains("mp2t") || ct.contains("mpeg2t") || ct.contains("video/mp2t")) return StreamKind.TS
        // This checks the bytes before the BOM is removed. TS packets are 188 bytes long, so the
        // sync byte 0x47 must appear at offsets 0 and 188, and also at 376 when the probe holds
        // more than 376 bytes.
        if (isTsSync(bounded)) return StreamKind.TS

        // 3. HTML (body html ou Content-Type html)
        if (ct.contains("html") || text.startsWith("<!doctype html", ignoreCase = true)
            || text.startsWith("<html", ignoreCase = true)
        ) return StreamKind.HTML

        // 4. gzip
        if (isGzip(bounded) || ct.contains("gzip") || ct.contains("x-gzip")) return StreamKind.GZIP

        // 5. MP4
        if (isMp4(bounded) || ct.contains("mp4")) return StreamKind.MP4

        // 6. FLV
        if (isFlv(bounded) || ct.contains("flv")) return StreamKind.FLV

        return if (isHlsPlaylist(stripped)) StreamKind.HLS else StreamKind.UNKNOWN
    }

    // Verdadeiro só quando é playlist (começa #EXTM3U e tem tag #EXT-X), independentemente do CT.
    private fun isHlsPlaylist(bytes: ByteArray): Boolean =
        bytes.toString(Charsets.ISO_8859_1).trimStart().startsWith("#EXTM3U", ignoreCase = true)
            && bytes.toString(Charsets.ISO_8859_1).contains("#EXT-X", ignoreCase = true)

    /**
     * Uma entrada que responde com conteúdo `#EXTM3U` (tem cabeçalho extended-M3U) mas que
     * [isHlsPlaylist] NÃO classifica como HLS — ou seja, uma lista de canais e não um stream.
     */
    fun isNestedPlaylist(bodyPrefix: ByteArray): Boolean {
        val bounded = bodyPrefix.copyOf(minOf(PROBE_BYTES, bodyPrefix.size))
        // Remove BOM UTF-8 (EF BB BF) para que "#EXTM3U" apareça no início do texto.
        val bom = if (bounded.size >= 3 &&
            bounded[0] == 0xEF.toByte() && bounded[1] == 0xBB.toByte() && bounded[2] == 0xBF.toByte()) 3 else 0
        val text = bounded.copyOfRange(bom, bounded.size).toString(Charsets.ISO_8859_1).trimStart()
        // The header is checked only in the first 512 bytes, but the #EXT-X search covers the
        // whole prefix. A list with #EXTM3U and no #EXT-X tag counts as nested.
        return text.startsWith("#EXTM3U", ignoreCase = true) && !isHlsPlaylist(bodyPrefix.copyOfRange(bom, bodyPrefix.size))
    }

    // Label curta/legível do container.
    fun bodyLabel(kind: StreamKind): String = when (kind) {
        StreamKind.HLS -> "playlist HLS"
        StreamKind.TS -> "stream MPEG-TS"
        StreamKind.HTML -> "página HTML"
        StreamKind.GZIP -> "corpo comprimido (gzip)"
        StreamKind.MP4 -> "contentor MP4"
        StreamKind.FLV -> "contentor FLV"
        StreamKind.UNKNOWN -> "container não suportado"
    }

    // Label da causa correspondente ao tipo detetado.
    fun causeLabel(kind: StreamKind): String = when (kind) {
        StreamKind.HLS -> "falha ao ler a playlist HLS"
        StreamKind.TS -> "falha no stream MPEG-TS"
        StreamKind.HTML -> "recebida página HTML (protecção por User-Agent/token) em vez de stream"
        StreamKind.GZIP -> "resposta comprimida (gzip) em vez de stream"
        StreamKind.MP4 -> "contentor MP4 não suportado neste fluxo"
        StreamKind.FLV -> "contentor FLV não suportado neste fluxo"
        StreamKind.UNKNOWN -> "container não suportado"
    }

    /** Assinatura hex (até 4 bytes iniciais, sem BOM) do corpo. */
    fun signature(bodyPrefix: ByteArray): String {
        val bounded = bodyPrefix.copyOf(minOf(PROBE_BYTES, bodyPrefix.size))
        // An empty body, or one holding only a BOM, gives an empty signature.
        if (bounded.isEmpty()) return ""
        // Remove BOM UTF-8.
        val hasBom = bounded.size >= 3 &&
            bounded[0] == 0xEF.toByte() && bounded[1] == 0xBB.toByte() && bounded[2] == 0xBF.toByte()
        val effective = if (hasBom) bounded.copyOfRange(3, bounded.size) else bounded
        if (effective.isEmpty()) return ""
        // Detecção de container para determinar o tamanho (≤4 bytes) da assinatura.
        val size = when {
            isGzip(effective) -> 2
            isMp4(effective) -> 4
            isFlv(effective) -> 3
            effective[0] == 0x47.toByte() -> 1
            effective.toString(Charsets.ISO_8859_1).trimStart().startsWith("#EXTM3U", ignoreCase = true) ->
                4  // Playlist M3U/HLS
            else -> minOf(4, effective.size)
        }
        // The length is capped again so a short body is never zero-padded.
        return effective.copyOf(minOf(size, effective.size))
            .joinToString("") { "%02x".format(it) }
    }

    private fun isGzip(b: ByteArray) = b.size >= 2
        && b[0] == 0x1f.toByte() && b[1] == 0x8b.toByte()

    /**
     * "ftyp" sits at offset 4, after the 4-byte box size.
     */
    private fun isMp4(b: ByteArray) = b.size >= 8 &&
        b[4] == 'f'.code.toByte() && b[5] == 't'.code.toByte() &&
        b[6] == 'y'.code.toByte() && b[7] == 'p'.code.toByte()

    private fun isFlv(b: ByteArray): Boolean =
        b.size >= 3 && b[0] == 'F'.code.toByte() && b[1] == 'L'.code.toByte() &&
            b[2] == 'V'.code.toByte()

    private fun isTsSync(b: ByteArray): Boolean =
        b.size >= 189 && b[0] == 0x47.toByte() && b[188] == 0x47.toByte()
            && (b.size <= 376 || b[376] == 0x47.toByte())
}
