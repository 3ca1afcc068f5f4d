package pt.liga.iptv.providers

// -- Xtream family: stream-shaped endpoints vs the full account API -----------
//
// The `player_api.php` root is NOT one facet: a root answering 200 is kept
// apart from a root that echoes the account back (`server_protocol`).

internal data class XtreamSignals(
    /** `type=m3u_plus` answers with a playlist. */
    val exportEndpoint: Boolean = false,
    /** The payload's own URLs embed the user/pass segments. */
    val credentials: Boolean = false,
    /** A content host emits `#EXTINF` or stream-path URLs. */
    val streamShapedEntries: Boolean = false,
    /** Bare `player_api.php` answered with a JSON object (not merely 200). */
    val apiProbed: Boolean = false,
    /** …and echoed the account back (`server_info.server_protocol`). */
    val apiConfirmed: Boolean = false,
) {
    /** The export endpoint answered and the URLs carry the credentials. */
    val eligible: Boolean get() = exportEndpoint && credentials

    /** How many signals corroborate (apiProbed alone does not count). */
    val score: Int
        get() = listOf(exportEndpoint, credentials, streamShapedEntries, apiConfirmed).count { it }
}
