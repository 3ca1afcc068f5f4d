/*
 * Declares the receiver steps: register the device, list or scan pending deliveries, then accept
 * or reject each prepared one.
 */
package pt.liga.iptv.portal

import pt.liga.iptv.backup.SourceTransferApplyModeV1

interface PortalReceiverOperationsV1 {
    suspend fun registerDevice(enrollmentCode: String): Boolean
    suspend fun checkInbox(): List<PortalPreparedDeliveryV1>
    /** By default every delivery from checkInbox counts as readable. */
    suspend fun scanInbox(): PortalInboxScanV1 =
        PortalInboxScanV1(checkInbox(), 0)
    suspend fun accept(
        delivery: PortalPreparedDeliveryV1,
        receiverChoice: SourceTransferApplyModeV1,
    ): PortalAppliedReceiptV1
    /**
     * Returns whether the rejection took effect.
     */
    suspend fun reject(delivery: PortalPreparedDeliveryV1): Boolean
}
