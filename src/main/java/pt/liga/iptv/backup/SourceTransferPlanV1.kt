/*
 * Holds one validated transfer batch; unless recipientModes is given, every recipient gets the
 * shared mode.
 */
package pt.liga.iptv.backup

data class SourceTransferPlanV1(
    val batchId: String,
    val senderDeviceId: String,
    val recipientDeviceIds: List<String>,
    val sources: List<SourceTransferSummaryV1>,
    val mode: SourceTransferApplyModeV1,
    val createdAtMs: Long,
    val recipientModes: List<SourceTransferRecipientV1> = recipientDeviceIds.map {
        SourceTransferRecipientV1(it, mode)
    },
) {
    fun isIntendedFor(deviceId: String): Boolean = deviceId.isNotBlank() && deviceId in recipientDeviceIds
    // single throws unless exactly one entry matches, so check isIntendedFor first.
    fun modeFor(deviceId: String): SourceTransferApplyModeV1 =
        recipientModes.single { it.deviceId == deviceId }.mode
}
