/*
 * Holds one transfer recipient: the apply mode defaults to ADD_OR_UPDATE and both flags default to
 * false.
 */
package pt.liga.iptv.backup

data class SourceTransferRecipientV1(
    val deviceId: String,
    val mode: SourceTransferApplyModeV1 = SourceTransferApplyModeV1.ADD_OR_UPDATE,
    val hideLinkOnRecipient: Boolean = false,
    val requestAutomaticAcceptance: Boolean = false,
)
