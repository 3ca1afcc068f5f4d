/*
 * Turns an M3U playlist stream into catalog items pushed one at a time to a CatalogSink, and
 * returns the counts of imported and invalid entries plus the playlist's EPG address. parse caps
 * the raw byte count and samples up to 8 KiB to choose a charset. It then rewinds and feeds the
 * whole stream through a decoding reader and a bounded line splitter. Each #EXTINF line opens a
 * pending entry; the tag lines after it add a group and headers, and a location line completes it.
 * Timings and classification counts accumulate in the ProcessingMetrics given to the constructor.
 */
package pt.liga.iptv.providers

import java.io.FilterInputStream
import java.io.InputStream
import java.io.Reader
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CoderResult
import java.nio.charset.CodingErrorAction
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import pt.liga.iptv.domain.CatalogItem
import pt.liga.iptv.domain.CatalogSink
import pt.liga.iptv.domain.ContentKind
import pt.liga.iptv.domain.ImportReport
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.stableKey

/**
 * Streaming M3U parser.  Bytes are decoded with a BOM-detected, tagged,
 * declared or probed charset; they are never implicitly decoded with the
 * platform default charset.
 */
class M3uParser(private val metrics: ProcessingMetrics = ProcessingMetrics()) {
    /**
     * Checks for coroutine cancellation before every sample read and every line. It throws
     * ProviderFailure FORMAT if a location line comes before any #EXTM3U line, or if the stream
     * has no #EXTM3U line at all. declaredCharset is used only when the prefix has neither a BOM
     * nor an #EXTENC tag.
     */
    suspend fun parse(
        stream: InputStream,
        declaredCharset: String? = null,
        baseUrl: String = "",
        sink: CatalogSink,
    ): ImportReport {
        val classifier = M3uClassifier()
        val parserStartedAt = System.nanoTime()
        var sinkNanos = 0L
        // With an empty baseUrl there is no resolver, so relative locations cannot be resolved and
        // their entries count as invalid.
        val resolver = if (baseUrl.isNotEmpty()) checkedUrl(baseUrl) else null
        // Bounded identity caches avoid allocating the same derived key for
        // repeated category and series names while keeping memory constant.
        val categoryKeys = object : LinkedHashMap<String, String>(64, 0.75f, true) {
            // Access order plus removeEldestEntry makes this an LRU cache: adding the 513th name
            // evicts the least recently used one, which stableKey recomputes if that name appears
            // again.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) = size > 512
        }
        val seriesKeys = object : LinkedHashMap<Pair<String, String>, String>(128, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Pair<String, String>, String>?) = size > 4096
        }
        // The charset sample is read through the buffered stream's mark, and reset replays those
        // bytes from the buffer. DecodedLimit therefore counts each byte of the underlying stream
        // only once.
        val limited = DecodedLimit(stream.uncompressed()).buffered()
        limited.mark(8192)
        val prefix = ByteArray(8192)
        var sampled = 0
        // A single read may return fewer bytes than requested, so the loop keeps reading until
        // 8192 bytes are sampled or the stream ends.
        while (sampled < prefix.size) {
            currentCoroutineContext().ensureActive()
            val n = limited.read(prefix, sampled, prefix.size - sampled)
            if (n < 0) break
            sampled += n
        }
        limited.reset()
        val reader = BoundedLines(CompatibleCharsetReader(limited, charset(prefix.copyOfRange(0, sampled.coerceAtLeast(0)), declaredCharset)))
        var extinf: Map<String, String>? = null
        var title = ""
        var fallbackGroup = ""
        var headerSeen = false
        var imported = 0
        var invalid = 0
        var epg = ""
        var embeddedHeaders = emptyMap<String, String>()
        var firstNonEmpty: String? = null
        try {
            while (true) {
                currentCoroutineContext().ensureActive()
                val raw = reader.line() ?: break
                // trim does not strip U+FEFF, and a BOM decoded by the UTF-8 or UTF-16 decoders
                // stays as that character at the start of the first line.
                val line = raw.trim().removePrefix("\uFEFF")
                if (line.isEmpty()) continue
                // The first non-empty line is recorded so that a missing header can be reported
                // with evidence of what the file began with.
                if (firstNonEmpty == null) firstNonEmpty = M3uHeaderEvidence.classify(line)
                when {
                    line.startsWith("#EXTM3U", true) -> {
                        headerSeen = true
                        val header = attributes(line)
                        epg = header.value("x-tvg-url", "url-tvg", "tvg-url")
                    }
                    line.startsWith("#EXTINF:", true) -> {
                        // The previous #EXTINF never received a location line, so it is dropped as
                        // invalid before this one replaces it.
                        if (extinf != null) invalid += 1
                        val separator = commaOutsideQuotes(line)
                        // Without an unquoted comma there is no title, so the pending entry is
                        // discarded and a following location line will also count as invalid.
                        if (separator < 0) { extinf = null; invalid += 1; continue }
                        val head = line.substring(0, separator)
                        extinf = attributes(head)
                        // The title is everything after the first unquoted comma, so it may itself
                        // contain commas.
                        title = line.substring(separator + 1).trim()
                        fallbackGroup = extinf.value("group-title")
                        embeddedHeaders = emptyMap()
                    }
                    // Because each #EXTINF resets fallbackGroup, an #EXTGRP tag only takes effect
                    // when it comes after that #EXTINF.
                    line.startsWith("#EXTGRP:", true) -> fallbackGroup = line.substringAfter(':').trim()
                    line.startsWith("#EXTVLCOPT:", true) -> {
                        val option = line.substringAfter(':')
                        val key = option.substringBefore('=')
                        val item = option.substringAfter('=', "")
                        // The option name is matched case-insensitively and the value is
                        // everything after the first '='. A repeated option replaces the earlier
                        // value, and #EXTINF clears all of these headers.
                        embeddedHeaders = when (key.lowercase()) {
                            "http-user-agent" -> embeddedHeaders + ("User-Agent" to item)
                            "http-referrer", "http-referer" -> embeddedHeaders + ("Referer" to item)
                            else -> embeddedHeaders
                        }
                    }
                    line.startsWith('#') -> Unit
                    else -> {
                        // A location line seen before any #EXTM3U line fails the whole import at
                        // once, not just this entry.
                        if (!headerSeen) throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = M3uHeaderEvidence.classify(line))
                        val entry = extinf
                        if (entry == null) { invalid += 1; continue }
                        val separator = line.indexOf('|')
                        val locationText = if (separator >= 0) line.substring(0, separator) else line
                        val urlStartedAt = System.nanoTime()
                        // Absolute http or https text is parsed as is; anything else is resolved
                        // against baseUrl when one was given, and otherwise stays null.
                        val resolved = when {
                            locationText.startsWith("http://", true) || locationText.startsWith("https://", true) ->
                                locationText.toHttpUrlOrNull()
                            resolver != null -> resolver.resolve(locationText)
                            else -> null
                        }
                        val location = resolved?.takeIf { it.username.isEmpty() && it.password.isEmpty() }
                        metrics.urlNs += System.nanoTime() - urlStartedAt
                        // A blank title after the comma falls back to the tvg-name attribute.
                        val explicitTitle = title.ifBlank { entry.value("tvg-name") }
                        if (location != null && !explicitTitle.isNullOrBlank()) {
                            val inlineHeaders = if (separator < 0) emptyMap() else line.substring(separator + 1).split('&')
                                .filter { it.contains('=') }
                                .associate {
                                    URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                                        URLDecoder.decode(it.substringAfter('='), "UTF-8")
                                }
                            val rawUrl = location.toString()
                            val tvgId = entry.value("tvg-id")
                            val category = fallbackGroup.ifBlank { "Sem categoria" }
                            val classificationStartedAt = System.nanoTime()
                            val classification = classifier.classify(entry, explicitTitle, category, location)
                            metrics.classificationNs += System.nanoTime() - classificationStartedAt
                            metrics.classifications[classification.evidence] = (metrics.classifications[classification.evidence] ?: 0) + 1
                            val kind = classification.kind
                            val seriesTitle = classification.seriesTitle
                            val season = classification.season
                            val episode = classification.episode
                            val identityStartedAt = System.nanoTime()
                            // The running count is part of the key, so two entries with the same
                            // tvg-id and URL still get distinct keys.
                            val itemKey = stableKey("m3u", tvgId, rawUrl, imported.toString())
                            val categoryKey = categoryKeys.getOrPut(category) { stableKey("m3u-category", category) }
                            // Only episodes get a parent key, and it is shared by every episode
                            // with the same category and series title.
                            val seriesCatalogKey = if (kind == ContentKind.EPISODE) seriesKeys.getOrPut(category to seriesTitle) {
                                stableKey("m3u-series", category, seriesTitle)
                            } else ""
                            metrics.identityNs += System.nanoTime() - identityStartedAt
                            // Inline headers are added after the #EXTVLCOPT ones, so an inline
                            // header with the same name wins.
                            val item = CatalogItem(
                                key = itemKey,
                                providerId = tvgId,
                                categoryKey = categoryKey,
                                categoryName = category,
                                name = explicitTitle,
                                kind = kind,
                                ordinal = imported,
                                playback = rawUrl,
                                headers = embeddedHeaders + inlineHeaders,
                                epgId = tvgId,
                                description = entry.value("description", "plot"),
                                parentKey = seriesCatalogKey,
                                season = season,
                                episode = episode,
                                seriesTitle = seriesTitle,
                                poster = entry.value("tvg-logo", "logo", "poster", "cover"),
                                adult = AdultContent.identified(entry, explicitTitle, category),
                            )
                            imported += 1
                            // This is assigned, not added: the time since parsing began minus the
                            // time spent in the sink, URL, identity and classification work.
                            metrics.parsingNs = System.nanoTime() - parserStartedAt - sinkNanos - metrics.urlNs - metrics.identityNs - metrics.classificationNs
                            val sinkStartedAt = System.nanoTime()
                            sink.item(item)
                            sinkNanos += System.nanoTime() - sinkStartedAt
                        } else invalid += 1
                        // The pending entry is consumed whether or not it was imported, so the
                        // next location line needs its own #EXTINF.
                        extinf = null
                    }
                }
            }
            // An #EXTINF still pending at the end of the stream had no location and counts as
            // invalid.
            if (extinf != null) invalid += 1
            // An empty or blank stream has no first line to report, so the stage becomes
            // "m3u-header-empty".
            if (!headerSeen) throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = firstNonEmpty ?: "m3u-header-empty")
            return ImportReport(imported, invalid, epg)
        } catch (e: CancellationException) {
            // Cancellation and ProviderFailure are rethrown as raised, keeping their own reason
            // and stage.
            throw e
        } catch (e: ProviderFailure) {
            throw e
        } catch (_: CharacterCodingException) {
            // Decoding errors are reported as a FORMAT failure at stage m3u-encoding.
            throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "m3u-encoding")
        } catch (_: IllegalArgumentException) {
            throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "m3u-headers")
        }
    }

    /**
     * Example: for the head `#EXTINF:-1 tvg-id="a" group-title='News, PT'`, EXTINF is skipped
     * because ':' follows it. The result is tvg-id=a and group-title="News, PT". Names are
     * lowercased and a repeated name keeps the last value.
     */
    private fun attributes(line: String): Map<String, String> {
        val result = linkedMapOf<String, String>()
        var cursor = 0
        while (cursor < line.length) {
            while (cursor < line.length && !line[cursor].isLetterOrDigit() && line[cursor] != '_' && line[cursor] != '-') cursor++
            val keyStart = cursor
            while (cursor < line.length && (line[cursor].isLetterOrDigit() || line[cursor] == '_' || line[cursor] == '-')) cursor++
            val keyEnd = cursor
            // Only a name followed by '=' (whitespace allowed in between) starts an
            // attribute; a bare token like "Thriller," is skipped.
            while (cursor < line.length && line[cursor].isWhitespace()) cursor++
            if (cursor >= line.length || line[cursor] != '=') continue
            cursor++
            while (cursor < line.length && line[cursor].isWhitespace()) cursor++
            val quote = line.getOrNull(cursor)?.takeIf { it == '"' || it == '\'' }
            if (quote != null) cursor++
            val valueStart = cursor
            // A quoted value runs to the matching quote, or to the end of the line if it is
            // unclosed. An unquoted value stops at whitespace or a comma.
            while (cursor < line.length && (if (quote != null) line[cursor] != quote else !line[cursor].isWhitespace() && line[cursor] != ',')) cursor++
            result[line.substring(keyStart, keyEnd).lowercase()] = line.substring(valueStart, cursor)
            if (quote != null && cursor < line.length) cursor++
        }
        return result
    }

    /**
     * Only one quote can be open at a time, so the other quote character is literal inside it. For
     * `tvg-name="A, B",Title` the returned index is the comma before Title. An unmatched quote
     * hides every later comma and yields -1.
     */
    private fun commaOutsideQuotes(line: String): Int {
        var quote: Char? = null
        for (index in line.indices) {
            val current = line[index]
            if (current == '"' || current == '\'') quote = if (quote == null) current else if (quote == current) null else quote
            if (current == ',' && quote == null) return index
        }
        return -1
    }

    /**
     * Precedence is BOM, then an #EXTENC tag in the sample, then declared, then a UTF-8 probe,
     * then windows-1252. An unknown tagged or declared name fails with FORMAT rather than falling
     * through.
     */
    private fun charset(bytes: ByteArray, declared: String?): Charset {
        if (bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()) return Charsets.UTF_16LE
        if (bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte()) return Charsets.UTF_16BE
        // The ISO-8859-1 view below maps each byte to one char, so an ASCII #EXTENC tag is found
        // whatever the real encoding is.
        if (bytes.size >= 3 && bytes.take(3) == listOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())) return Charsets.UTF_8

        // A #EXTENC tag in the sampled prefix names the byte encoding; it takes
        // precedence over the declared charset and over probing UTF-8.
        Regex("(?im)^#EXTENC:([^\\r\\n]+)").find(bytes.toString(Charsets.ISO_8859_1))
            ?.groupValues
            ?.get(1)
            ?.trim()
            ?.let { name ->
                try {
                    return Charset.forName(name)
                } catch (_: Exception) {
                    throw ProviderFailure(ProviderFailure.Reason.FORMAT)
                }
            }
        declared?.let {
            try {
                return Charset.forName(it)
            } catch (_: Exception) {
                throw ProviderFailure(ProviderFailure.Reason.FORMAT)
            }
        }

        // BOM-less playlists need compatibility, but never Charset.defaultCharset().
        // Accept valid UTF-8 first (a sequence cut at the end of the prefix is not
        // an error); otherwise fall back to windows-1252.
        return try {
            val decoder = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
            // UTF-8 never yields more chars than bytes, so the output buffer cannot overflow. With
            // endOfInput false, a prefix ending in E2 82 reports underflow and stays UTF-8, while
            // a lone E9 followed by ASCII is malformed and selects windows-1252. An empty sample
            // counts as UTF-8.
            val result = decoder.decode(ByteBuffer.wrap(bytes), CharBuffer.allocate(bytes.size + 1), false)
            if (result.isError) result.throwException()
            Charsets.UTF_8
        } catch (_: CharacterCodingException) {
            Charset.forName("windows-1252")
        }
    }

    /**
     * Reads one CR, LF or CRLF terminated line at a time, failing on lines
     * longer than 65,536 characters.
     */
    private class BoundedLines(private val reader: Reader) {
        private val buffer = CharArray(8192)
        private var position = 0
        private var size = 0
        /**
         * When a line ends in CR, a following LF may only arrive in the next buffer fill, so the
         * flag carries over to the next call.
         */
        private var skipLf = false

        fun line(): String? {
            val result = StringBuilder()
            while (true) {
                if (position >= size) {
                    size = reader.read(buffer)
                    position = 0
                    // At end of input, any unterminated last line is returned; the following call
                    // returns null.
                    if (size < 0) return result.takeIf { it.isNotEmpty() }?.toString()
                }
                if (skipLf) {
                    if (buffer[position] == '\n') position += 1
                    skipLf = false
                    if (position >= size) continue
                }
                var end = position
                while (end < size && buffer[end] != '\n' && buffer[end] != '\r') end += 1
                // The limit is checked before appending, so at most 65,536 chars are held per
                // line.
                if (result.length + (end - position) > 65_536) throw ProviderFailure(ProviderFailure.Reason.FORMAT)
                result.append(buffer, position, end - position)
                position = end
                if (position < size) {
                    // Each CR, LF or CRLF ends exactly one line: "a\r\nb" gives "a" and then "b",
                    // not an extra empty line.
                    skipLf = buffer[position] == '\r'
                    position += 1
                    return result.toString()
                }
            }
        }
    }

    /** Streams bytes through the selected decoder without a platform default. */
    private class CompatibleCharsetReader(
        private val input: InputStream,
        initial: Charset,
    ) : Reader() {
        /**
         * Used after the first decoding error; replacement actions mean it never reports an error
         * itself.
         */
        private val fallback = Charset.forName("windows-1252").newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
        private var decoder = initial.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        private val incoming = ByteArray(8192)
        /**
         * Holds bytes not yet decoded, such as a multibyte sequence split across reads. It starts
         * empty in read mode.
         */
        private var pending = ByteBuffer.allocate(8192).apply { limit(0) }
        private var decoded = CharBuffer.allocate(8192).apply { flip() }
        private var fallbackActive = false

        override fun read(out: CharArray, offset: Int, count: Int): Int {
            if (offset < 0 || count < 0 || offset > out.size - count) throw IndexOutOfBoundsException()
            if (count == 0) return 0
            var endOfInput = false
            while (!decoded.hasRemaining()) {
                // After compact, remaining() is the free space, so topping up leftover bytes never
                // overflows the buffer.
                if (pending.hasRemaining() && !endOfInput) {
                    pending.compact()
                    val n = input.read(incoming, 0, pending.remaining())
                    if (n < 0) endOfInput = true else pending.put(incoming, 0, n)
                    pending.flip()
                }
                if (!pending.hasRemaining() && !endOfInput) {
                    val n = input.read(incoming)
                    if (n < 0) endOfInput = true else {
                        pending.clear()
                        pending.put(incoming, 0, n)
                        pending.flip()
                    }
                }
                decoded.clear()
                val result: CoderResult = decoder.decode(pending, decoded, endOfInput)
                decoded.flip()
                // A failed decode leaves the bad bytes in pending. The fallback decoder restarts
                // at them, and any chars decoded before the error are returned first.
                if (result.isError && !fallbackActive) {
                    // After the first decoding error, the rest of the stream is
                    // decoded as windows-1252 with replacement characters.
                    decoder = fallback
                    fallbackActive = true
                    continue
                }
                // -1 is returned only when nothing was decoded, the input is exhausted, and no
                // undecoded bytes remain.
                if (!decoded.hasRemaining() && endOfInput && !pending.hasRemaining()) return -1
            }
            val n = minOf(count, decoded.remaining())
            decoded.get(out, offset, n)
            return n
        }

        override fun close() = input.close()
    }

    /**
     * Counts every byte read from the wrapped stream and throws LIMIT once the total passes 512
     * MiB (536,870,912 bytes), during the read that crosses it.
     */
    private class DecodedLimit(input: InputStream) : FilterInputStream(input) {
        private var bytes = 0L
        private fun add(size: Int) {
            if (size > 0) bytes += size
            if (bytes > 512L * 1024L * 1024L) {
                throw ProviderFailure(ProviderFailure.Reason.LIMIT, stage = "m3u-decompression")
            }
        }
        /**
         * End of stream returns -1, which adds nothing to the count.
         */
        override fun read(): Int = `in`.read().also { add(if (it < 0) 0 else 1) }
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
            `in`.read(buffer, offset, length).also { add(it) }
    }

    companion object {
        private val ATTRIBUTE = Regex("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s,]+))")
    }
}
