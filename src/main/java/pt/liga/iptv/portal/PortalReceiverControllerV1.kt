/*
 * Handles the receiving side of Portal transfers. Registration uses numeric-ID mode when a public
 * ID was given and enrollment-code mode otherwise. Scans fetch pending deliveries on the IO
 * dispatcher and have the importer prepare each one, and accept or reject then report back through
 * the API. Every API and importer call gets the same key store.
 */
package pt.liga.iptv.portal

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import pt.liga.iptv.backup.SourceTransferApplyModeV1

/** Portal receiver that registers this device and reads, accepts or rejects its pending deliveries. */
class PortalReceiverControllerV1(
    private val api: PortalApiClient,
    private val keys: PortalDeviceKeyStore,
    private val importer: PortalSourceImporterV1,
    private val numericPublicId: String? = null,
) : PortalReceiverOperationsV1 {
    override suspend fun registerDevice(enrollmentCode: String): Boolean = if (numericPublicId != null) {
        // In numeric-ID mode a non-blank code throws rather than being ignored.
        require(enrollmentCode.isBlank()) { "O Portal por ID não usa códigos temporários." }
        api.registerNumeric(keys, numericPublicId)
    } else {
        api.register(keys, enrollmentCode)
    }

    override suspend fun checkInbox(): List<PortalPreparedDeliveryV1> = scanInbox().readable

    override suspend fun scanInbox(): PortalInboxScanV1 = withContext(Dispatchers.IO) {
        val pending = api.pending(keys)
        val readable = mutableListOf<PortalPreparedDeliveryV1>()
        var unreadable = 0
        pending.forEach { delivery ->
            try {
                readable += importer.prepare(keys, delivery)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Other failures skip just that delivery: 3 pending with 1 failing gives 2
                // readable, unreadable = 1.
                unreadable += 1
            }
        }
        PortalInboxScanV1(readable, unreadable)
    }

    override suspend fun accept(
        delivery: PortalPreparedDeliveryV1,
        receiverChoice: SourceTransferApplyModeV1,
    ): PortalAppliedReceiptV1 {
        // Any other mode throws before anything is applied or acknowledged.
        require(receiverChoice == SourceTransferApplyModeV1.ADD_OR_UPDATE) {
            "A substituição total não está disponível."
        }
        return importer.applyAndAcknowledge(api, keys, delivery, true, receiverChoice)
    }

    /**
     * True only when the server's returned state is exactly "rejected".
     */
    override suspend fun reject(delivery: PortalPreparedDeliveryV1): Boolean =
        api.acknowledge(keys, delivery.deliveryId, "rejected").state == "rejected"
}
