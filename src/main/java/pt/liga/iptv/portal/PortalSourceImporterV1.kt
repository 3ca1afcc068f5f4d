/*
 * Decrypts an encrypted source-list delivery and merges its entries into the local database.
 * `prepare` only checks the key, decrypts and decodes, and writes nothing. `applyAfterConsent`
 * needs receiver approval and the add-or-update mode, then appends only entries not already
 * stored, all in one transaction. `applyAndAcknowledge` commits that import before it calls the
 * portal, so a failed acknowledgement never rolls back local rows.
 */
package pt.liga.iptv.portal

import androidx.room.withTransaction
import com.google.gson.Gson
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pt.liga.iptv.backup.PortalIncomingPayloadCodecV1
import pt.liga.iptv.backup.PortalIncomingPayloadV1
import pt.liga.iptv.backup.SourceTransferApplyModeV1
import pt.liga.iptv.backup.SourceTransferReceivePolicyV1
import pt.liga.iptv.domain.Protocol
import pt.liga.iptv.domain.SourceConfig
import pt.liga.iptv.persistence.LigaDatabase
import pt.liga.iptv.persistence.SecretCodec
import pt.liga.iptv.persistence.SourceEntity
import pt.liga.iptv.repository.SourceConfigStore

/** Applies a phone's completed source transfer to this receiving phone only. */
class PortalSourceImporterV1(
    private val db: LigaDatabase,
    private val secrets: SecretCodec,
) {
    private val json = Gson()
    private val dao = db.dao()
    private val sourceConfigs = SourceConfigStore(db, secrets)

    /**
     * Decrypts the delivery and validates it without changing state.
     */
    fun prepare(
        keys: PortalDeviceKeyStore,
        delivery: PortalApiClient.EncryptedDelivery,
        nowMs: Long = System.currentTimeMillis(),
    ): PortalPreparedDeliveryV1 {
        // Only a 36-character string of lowercase hex digits and hyphens passes, which is the
        // length of a textual UUID; anything else is rejected before any decryption work.
        require(Regex("^[0-9a-f-]{36}$").matches(delivery.deliveryId)) { "Entrega inválida." }
        require(keys.encryptionKeyId() == delivery.keyId) { "A entrega destina-se a uma chave diferente." }
        val bytes = keys.decryptDelivery(delivery.wrappedKey, delivery.iv, delivery.ciphertext)
        try {
            return PortalPreparedDeliveryV1(
                delivery.deliveryId,
                PortalIncomingPayloadCodecV1.decode(bytes, nowMs),
            )
        } finally {
            // The decrypted bytes are zeroed in `finally`, so this also happens when decoding
            // throws.
            bytes.fill(0)
        }
    }

    /**
     * Call only after an explicit instruction from the phone currently receiving [preview]. It retains
     * existing lists and appends absent entries; total replacement remains blocked by this class.
     */
    suspend fun applyAfterConsent(
        preview: PortalIncomingPayloadV1,
        approvedByReceiver: Boolean,
        receiverChoice: SourceTransferApplyModeV1,
        confirmedDeletionOnReceiver: Boolean = false,
    ): PortalImportResultV1 = withContext(Dispatchers.IO) {
        require(approvedByReceiver) { "É necessário aceitar as listas no dispositivo." }
        check(
            SourceTransferReceivePolicyV1.approvedMode(receiverChoice, confirmedDeletionOnReceiver) ==
                SourceTransferApplyModeV1.ADD_OR_UPDATE,
        ) { "A substituição total ainda não está disponível." }
        // The payload must hold 1 to 20 sources. Every one is validated before the transaction
        // opens, so one bad entry aborts the call with no row written.
        require(preview.sources.isNotEmpty() && preview.sources.size <= 20) { "Transferência inválida." }
        preview.sources.forEach { sourceConfigs.validate(it.name, it.config) }
        return@withContext db.withTransaction {
            val existing = dao.sourceSnapshot()
            // Stored rows whose config fails to open or parse are dropped from the key set by
            // `runCatching`, so they never cause an incoming entry to be skipped.
            val existingKeys = existing.mapNotNull { row ->
                runCatching {
                    val stored = json.fromJson(
                        secrets.open(row.encryptedConfig),
                        SourceConfig::class.java,
                    ) ?: return@runCatching null
                    // Null fields are normalized so a stored config matches an equivalent one with
                    // empty values.
                    row.name to stored.normalized()
                }.getOrNull()
            }.toMutableSet()
            // New ordinals start above both the clock and the highest stored ordinal. With now =
            // 1000 and a max ordinal of 1500, the entries get 1501, 1502 and so on.
            var position = maxOf(System.currentTimeMillis(), existing.maxOfOrNull { it.ordinal } ?: 0L)
            var imported = 0
            var skipped = 0
            preview.sources.forEach { incoming ->
                val config = incoming.config.copy(
                    hideCredentialsInUi = preview.hideLinkOnRecipient,
                )
                // The key includes the recipient's `hideCredentialsInUi` flag, so the same name
                // and link with a different flag count as a new entry.
                val key = incoming.name to config
                // `add` returns false for a key already stored or seen earlier in this payload, so
                // in-payload repeats are also skipped.
                if (!existingKeys.add(key)) {
                    skipped++
                    return@forEach
                }
                // Checked before the increment so the ordinal cannot wrap past `Long.MAX_VALUE`.
                check(position < Long.MAX_VALUE) { "Não foi possível ordenar as listas." }
                position++
                dao.saveSource(
                    SourceEntity(
                        id = UUID.randomUUID().toString(),
                        name = incoming.name,
                        protocol = config.protocol.name,
                        encryptedConfig = secrets.seal(json.toJson(config)),
                        ordinal = position,
                        configurationRevision = UUID.randomUUID().toString(),
                    ),
                )
                imported++
            }
            // `imported` plus `skipped` always equals the payload's source count.
            PortalImportResultV1(imported, skipped)
        }
    }

    /** Imports locally first, then reports the outcome. */
    suspend fun applyAndAcknowledge(
        portal: PortalApiClient,
        keys: PortalDeviceProof,
        delivery: PortalPreparedDeliveryV1,
        approvedByReceiver: Boolean,
        receiverChoice: SourceTransferApplyModeV1,
        confirmedDeletionOnReceiver: Boolean = false,
    ): PortalAppliedReceiptV1 {
        val result = applyAfterConsent(
            delivery.payload,
            approvedByReceiver,
            receiverChoice,
            confirmedDeletionOnReceiver,
        )
        // Only an `IOException` becomes `false`. Other exceptions propagate, but the import is
        // already committed by then.
        val acknowledged = try {
            portal.acknowledge(keys, delivery.deliveryId, "applied").state == "applied"
        } catch (_: IOException) {
            false
        }
        return PortalAppliedReceiptV1(result, acknowledged)
    }

    /**
     * Missing fields default to empty values, and a missing protocol defaults to M3U.
     */
    private fun SourceConfig.normalized() = copy(
        protocol = protocol ?: Protocol.M3U,
        endpoint = endpoint.orEmpty(),
        username = username.orEmpty(),
        password = password.orEmpty(),
        mac = mac.orEmpty(),
        headers = headers ?: emptyMap(),
        epgUrl = epgUrl.orEmpty(),
    )
}
