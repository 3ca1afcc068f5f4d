/*
 * Streams an XMLTV guide through a pull parser and hands each complete, valid programme to a
 * ProgrammeSink as soon as its closing tag is seen, so only one record's fields are buffered at a
 * time. Before parsing, the first bytes are peeked and pushed back so that HTML, JSON or M3U
 * payloads are rejected with a classified FORMAT failure. All parsing state lives in local
 * variables of parse: the current tag name, the open programme's attributes, and its title and
 * description buffers. Failures surface as ProviderFailure, except cancellation and I/O errors,
 * which propagate unchanged.
 */
package pt.liga.iptv.providers

import java.io.IOException
import java.io.InputStream
import java.io.PushbackInputStream
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import pt.liga.iptv.domain.ImportReport
import pt.liga.iptv.domain.Programme
import pt.liga.iptv.domain.ProgrammeSink
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.safeEvidenceLine

/** Incremental parser that never retains a complete guide in memory. */
class XmlTvParser {
    /**
     * Reads up to PROBE_BYTES in a loop, since one read may return fewer bytes, then pushes them
     * back so the XML parser still sees the stream from its first byte; the 256-byte pushback
     * buffer set in parse is larger than the probe.
     */
    private fun PushbackInputStream.requireXmlTvPrefix() {
        val probe = ByteArray(PROBE_BYTES)
        var count = 0
        while (count < probe.size) {
            val read = read(probe, count, probe.size - count)
            if (read < 0) break
            count += read
        }
        if (count > 0) unread(probe, 0, count)
        // Decoding as ISO-8859-1 maps each byte to one char, and a UTF-8 byte-order mark read in
        // that charset is stripped along with surrounding whitespace before classification.
        val prefix = String(probe.copyOfRange(0, count), Charsets.ISO_8859_1)
            .trimStart().removePrefix("\u00EF\u00BB\u00BF").trimStart()
        // Only a recognised non-XML prefix fails here; any other prefix, including an empty
        // stream, is left for the pull parser to judge.
        EpgPayloadEvidence.classify(prefix)?.let { evidence ->
            val safeStart = safeEvidenceLine(prefix)
                .ifBlank { "omisso por conter dados privados ou vazio" }
            // The evidence line is filtered through safeEvidenceLine and replaced by a fixed
            // placeholder when that leaves nothing.
            throw ProviderFailure(
                ProviderFailure.Reason.FORMAT,
                stage = evidence,
                evidence = safeStart,
            )
        }
    }

    object EpgPayloadEvidence {
        /**
         * Matching is by prefix only, and case-insensitive for the HTML and M3U markers; the label
         * becomes the failure stage, and null means the payload may be XML.
         */
        fun classify(prefix: String): String? = when {
            prefix.startsWith("<!doctype html", ignoreCase = true) ||
                prefix.startsWith("<html", ignoreCase = true) ||
                prefix.startsWith("<head", ignoreCase = true) ||
                prefix.startsWith("<body", ignoreCase = true) -> "epg-header-html"
            prefix.startsWith("{") || prefix.startsWith("[") -> "epg-header-json"
            prefix.startsWith("#EXTM3U", ignoreCase = true) -> "epg-header-m3u"
            else -> null
        }
    }

    suspend fun parse(input: InputStream, sink: ProgrammeSink): ImportReport {
        var written = 0
        var skipped = 0
        var channel = ""
        var start = 0L
        var stop = 0L
        var title = StringBuilder()
        var description = StringBuilder()
        val current = StringBuilder()
        var insideProgramme = false
        var insideTv = false
        try {
            val parser = XmlPullParserFactory.newInstance().newPullParser().apply {
                // DOCTYPE processing is switched off only where the parser reports it on; the
                // DOCDECL branch below then rejects any document still carrying a declaration.
                if (getFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL)) {
                    setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false)
                }
                setInput(PushbackInputStream(input.uncompressed(), 256).also { it.requireXmlTvPrefix() }, null)
            }
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                // Checked once per token so a cancelled import stops partway through a long guide;
                // the CancellationException is rethrown unchanged by the first catch.
                coroutineContext.ensureActive()
                when (event) {
                    XmlPullParser.START_TAG -> {
                        // current holds only the name of the latest opened tag and is cleared at
                        // every end tag, so text counts as title or desc only while that element
                        // is the most recent one opened.
                        current.setLength(0)
                        if (parser.name == "tv") insideTv = true
                        if (parser.name == "programme") {
                            // XMLTV programmes never contain nested programmes. Fail closed before a
                            // second child can overwrite this record's text buffers.
                            if (insideProgramme) throw ProviderFailure(ProviderFailure.Reason.FORMAT)
                            insideProgramme = true
                            channel = parser.getAttributeValue(null, "channel").orEmpty()
                            // Missing or unparsable times become 0, so such a programme is later
                            // counted as skipped rather than failing the guide.
                            start = time(parser.getAttributeValue(null, "start"))
                            stop = time(parser.getAttributeValue(null, "stop"))
                            title = StringBuilder()
                            description = StringBuilder()
                        }
                        current.append(parser.name)
                    }
                    XmlPullParser.TEXT, XmlPullParser.CDSECT, XmlPullParser.ENTITY_REF -> {
                        if (insideProgramme && current.toString() == "title") {
                            // A null text value inside a programme field is treated as a malformed guide.
                            val text = parser.text ?: throw ProviderFailure(ProviderFailure.Reason.FORMAT)
                            // MAX_FIELD_CHARS is 65,536: a title already holding 65,000 chars that
                            // receives a 600-char chunk would reach 65,600, so the whole guide
                            // fails instead of the buffer growing without bound.
                            if (title.length + text.length > MAX_FIELD_CHARS) {
                                throw ProviderFailure(ProviderFailure.Reason.FORMAT)
                            }
                            title.append(text)
                        }
                        else if (insideProgramme && current.toString() == "desc") {
                            val text = parser.text ?: throw ProviderFailure(ProviderFailure.Reason.FORMAT)
                            if (description.length + text.length > MAX_FIELD_CHARS) {
                                throw ProviderFailure(ProviderFailure.Reason.FORMAT)
                            }
                            description.append(text)
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        if (parser.name == "programme") {
                            // Only validated programmes reach the sink; the rest are counted as skipped.
                            if (channel.isNotBlank() && start > 0L && stop > start && !title.isBlank()) {
                                sink.programme(Programme(channel, start, stop, title.toString(), description.toString()))
                                written++
                            } else skipped++
                            insideProgramme = false
                        }
                        current.setLength(0)
                    }
                    // DOCDECL processing stays disabled; a document that still carries a DOCTYPE is
                    // rejected as a whole.
                    XmlPullParser.DOCDECL -> throw ProviderFailure(ProviderFailure.Reason.FORMAT)
                }
                // nextToken, unlike next, reports DOCDECL, CDSECT and ENTITY_REF as separate
                // events, which the branches above depend on.
                event = parser.nextToken()
            }
            // A guide without a <tv> element or with an unclosed programme is incomplete.
            if (!insideTv || insideProgramme) throw ProviderFailure(ProviderFailure.Reason.FORMAT)
        } catch (e: CancellationException) {
            // Caught first so the generic handler below does not turn cancellation into a FORMAT
            // failure.
            throw e
        } catch (e: ProviderFailure) {
            throw e
        } catch (e: IOException) {
            // Transport failures are passed through rather than reported as a malformed guide.
            throw e
        } catch (e: Exception) {
            // A ProviderFailure wrapped somewhere in the cause chain keeps its specific decision.
            var cause: Exception = e
            // Walks causes until a ProviderFailure is found, the chain ends or a cause refers to
            // itself; any other exception becomes a plain FORMAT failure.
            while (cause !is ProviderFailure && cause.cause != null && cause.cause !== cause) cause = cause.cause as Exception
            val domain = cause as? ProviderFailure
            if (domain != null) throw domain
            throw ProviderFailure(ProviderFailure.Reason.FORMAT)
        }
        return ImportReport(written, skipped)
    }

    private fun time(value: String?): Long = try {
        val text = value.orEmpty().trim()
        // A bare 14-char yyyyMMddHHmmss value gets " +0000" appended and is read as UTC; a value
        // already carrying a space and an offset is parsed as given.
        val normalised = if (text.length == 14) "$text +0000" else text
        OffsetDateTime.parse(normalised, FORMAT).toInstant().toEpochMilli()
    } catch (e: Exception) {
        0L
    }

    companion object {
        private const val MAX_FIELD_CHARS = 1 shl 16
        private const val PROBE_BYTES = 128
        private val FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z")
    }
}
