package pt.liga.iptv.providers

/**
 * Default User-Agent values for requests made by the IPTV transports.
 */
object DefaultHttpHeaders {

    /** Mobile browser identity. */
    const val USER_AGENT =
        "Mozilla/5.0 (Linux; Android 16; SM-A155F) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/140.0.0.0 Mobile Safari/537.36"

    /** Player identity as sent by Lavf. */
    const val PLAYER_USER_AGENT = "Lavf/58.76.100"

    /**
     * Install [USER_AGENT] only when the headers do not already carry a
     * User-Agent (matched case-insensitively).
     */
    fun withBrowserUserAgent(headers: Map<String, String>): Map<String, String> {
        // Header names keep the caller's casing, so "user-agent" must block a second, differently
        // cased User-Agent.
        if (headers.keys.any { it.equals("User-Agent", ignoreCase = true) }) return headers
        // The caller's map is left unchanged; a new map is returned.
        return headers + ("User-Agent" to USER_AGENT)
    }

    /** Install the playback identity unless the headers already carry a User-Agent. */
    fun withPlayerUserAgent(headers: Map<String, String>): Map<String, String> {
        // Case-insensitive for the same reason as the browser variant.
        if (headers.keys.any { it.equals("User-Agent", ignoreCase = true) }) return headers
        return headers + ("User-Agent" to PLAYER_USER_AGENT)
    }
}
