/*
 * Carries a source's id, name, protocol and revision as required strings.
 */
package pt.liga.iptv.backup

data class SourceTransferSummaryV1(
    val sourceId: String,
    val name: String,
    val protocol: String,
    val revision: String,
)
