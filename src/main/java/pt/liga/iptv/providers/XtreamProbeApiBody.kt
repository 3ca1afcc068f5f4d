package pt.liga.iptv.providers

import okhttp3.Response

private class XtreamProbeApiBody {
    /**
     * Only what a single read returns, at most 4,096 chars, is searched; an empty body gives
     * false.
     */
    suspend operator fun invoke(response: Response): Boolean = response.body!!.charStream().use { stream ->
        val buffer = CharArray(4_096)
        val length = stream.read(buffer)
        val text = if (length <= 0) "" else String(buffer, 0, length)
        text.contains("\"user_info\"")
    }
}
