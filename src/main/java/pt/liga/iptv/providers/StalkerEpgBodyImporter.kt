package pt.liga.iptv.providers

import okhttp3.Response
import pt.liga.iptv.domain.ImportReport
import pt.liga.iptv.domain.ProgrammeSink

private class StalkerEpgBodyImporter(private val sink: ProgrammeSink) {
    suspend fun parse(response: Response): ImportReport {
        // The response must have a body; its byte stream goes straight to the XMLTV parser.
        return XmlTvParser().parse(response.body!!.byteStream(), sink)
    }
}
