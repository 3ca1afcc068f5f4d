/*
 * Pairs a source name with its config, and toString hides both.
 */
package pt.liga.iptv.backup

import pt.liga.iptv.domain.SourceConfig

class PortalIncomingSourceV1(
    val name: String,
    val config: SourceConfig
) {
    override fun toString(): String = "PortalIncomingSourceV1(redacted)"
}
