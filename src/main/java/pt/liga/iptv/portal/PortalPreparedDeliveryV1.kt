/*
 * Pairs a delivery ID with its incoming payload so the receiver can show and then apply it.
 */
package pt.liga.iptv.portal

import pt.liga.iptv.backup.PortalIncomingPayloadV1
import pt.liga.iptv.backup.SourceTransferApplyModeV1

/** A readable delivery payload; toString keeps its contents hidden. */
class PortalPreparedDeliveryV1(
    val deliveryId: String,
    val payload: PortalIncomingPayloadV1,
) {
    /**
     * These getters have no backing field, so each read goes back to payload.
     */
    val sourceNames: List<String> get() = payload.sourceNames
    val requestedMode: SourceTransferApplyModeV1 get() = payload.requestedMode
    val hideLinkOnRecipient: Boolean get() = payload.hideLinkOnRecipient
    val requestAutomaticAcceptance: Boolean get() = payload.requestAutomaticAcceptance
    override fun toString(): String = "PortalPreparedDeliveryV1(redacted)"
}
