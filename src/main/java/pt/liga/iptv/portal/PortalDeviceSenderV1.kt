/*
 * Validates a send request, encrypts the selected sources once for each recipient device, and
 * uploads all packages in a single call signed with this device's proof. The whole operation runs
 * on the IO dispatcher.
 */
package pt.liga.iptv.portal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pt.liga.iptv.backup.SourceTransferApplyModeV1
import pt.liga.iptv.backup.SourceTransferRecipientV1
import pt.liga.iptv.repository.CatalogRepository

/** Encrypts the selected sources for each recipient device and uploads them with this device's proof. */
class PortalDeviceSenderV1(
    private val repository: CatalogRepository,
    private val api: PortalApiClient,
    private val signingKeys: PortalDeviceProof
) {
    suspend fun send(
        selectedSourceIds: List<String>,
        recipients: List<SourceTransferRecipientV1>
    ): PortalApiClient.DeviceSendReceipt = withContext(Dispatchers.IO) {
        // Allows one to five recipients, with no device id repeated.
        require(recipients.size in 1..5 && recipients.map { it.deviceId }.distinct().size == recipients.size)
        require(recipients.all { it.mode == SourceTransferApplyModeV1.ADD_OR_UPDATE }) {
            "A substituição total ainda não está disponível na transferência entre dispositivos."
        }
        // This device's id is read from its registration data and used only to refuse sending to
        // itself.
        val own = signingKeys.prepareRegistration().deviceId
        require(recipients.none { it.deviceId == own }) { "O destino não pode ser o próprio equipamento." }
        val selected = repository.portalSelectedSources(selectedSourceIds)
        val keys = api.destinationKeys(recipients.map { it.deviceId })
        // zip pairs keys with recipients by position, so the keys must come back in request order.
        // encrypt rejects any pair whose device ids differ.
        val packages = recipients.zip(keys).map { (recipient, key) ->
            PortalDeviceSendCryptoV1.encrypt(selected, recipient, key)
        }
        api.sendDevice(signingKeys, packages)
    }
}
