/*
 * Tests XmlTvParser on an XMLTV guide and on bodies that are not guides. It checks the time zone
 * handling, which programmes are dropped, and the import report. It also checks that HTML, M3U,
 * JSON, a missing <tv> root and a DOCTYPE are each refused as FORMAT. Robolectric supplies the
 * platform XmlPullParser. The valid guide is gzipped before it is parsed, while the refused bodies
 * are passed as plain bytes.
 */
package pt.liga.iptv.providers

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.liga.iptv.domain.ImportReport
import pt.liga.iptv.domain.Programme
import pt.liga.iptv.domain.ProviderFailure

/** Robolectric for the platform's XmlPullParser. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class XmlTvParserTest {
    /**
     * Collects every programme the parser emits, alongside the report it returns.
     */
    private fun parse(bytes: ByteArray): Pair<ImportReport, List<Programme>> {
        val programmes = mutableListOf<Programme>()
        val report = runBlocking { XmlTvParser().parse(bytes.inputStream()) { programmes += it } }
        return report to programmes
    }

    @Test
    fun timesOffsetsAndIncompleteProgrammes() {
        // Four programmes: one with an offset and entities, one with no zone and a CDATA title,
        // one that stops before it starts, and one whose title is blank.
        val guide = """
            <?xml version="1.0" encoding="UTF-8"?>
            <tv>
              <programme start="20261216060000 +0100" stop="20261216070000 +0100" channel="a"><title>Manhã &amp; Companhia</title><desc>Notícias</desc></programme>
              <programme start="20261216070000" stop="20261216073000" channel="a"><title><![CDATA[Sem fuso]]></title></programme>
              <programme start="20261216080000 +0000" stop="20261216070000 +0000" channel="a"><title>Acaba antes</title></programme>
              <programme start="20261216080000 +0000" stop="20261216090000 +0000" channel="a"><title> </title></programme>
            </tv>
        """.trimIndent().toByteArray()
        val (report, programmes) = parse(gzip(guide))
        // Only the first two programmes reach the callback; the one that ends before it starts and
        // the one with a blank title do not.
        assertEquals(ImportReport(2, 2), report)
        // +0100 is an hour ahead of UTC; a bare time is UTC.
        assertEquals(Programme("a", 1797397200000, 1797400800000, "Manhã & Companhia", "Notícias"), programmes[0])
        // The bare 07:00 is 7,200,000 ms after the first start, which is 05:00 UTC, so it is read
        // as 07:00 UTC; the stop follows 30 minutes (1,800,000 ms) later.
        assertEquals(Programme("a", 1797404400000, 1797406200000, "Sem fuso"), programmes[1])
    }

    @Test
    fun aBodyThatIsNoGuideFailsWithItsKind() {
        // Each non-guide body must fail with the stage that names what it looks like, not only
        // with the FORMAT reason.
        for ((body, stage) in listOf("<!doctype html><p>login</p>" to "epg-header-html", "#EXTM3U\n" to "epg-header-m3u", "[]" to "epg-header-json")) {
            val failure = runCatching { parse(body.toByteArray()) }.exceptionOrNull() as ProviderFailure
            assertEquals(ProviderFailure.Reason.FORMAT, failure.reason)
            assertEquals(stage, failure.stage)
        }
        // A document without <tv>, or one that declares a DOCTYPE, is no guide either.
        for (body in listOf("<?xml version=\"1.0\"?><guide/>", "<?xml version=\"1.0\"?><!DOCTYPE tv [<!ENTITY x \"y\">]><tv/>")) {
            assertEquals(ProviderFailure.Reason.FORMAT, (runCatching { parse(body.toByteArray()) }.exceptionOrNull() as ProviderFailure).reason)
        }
    }

    /**
     * Gzips the bytes in memory; use closes the stream, which writes the gzip trailer before
     * toByteArray reads the buffer.
     */
    private fun gzip(bytes: ByteArray) = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()
}
