/*
 * Creates encrypted local backups of the catalogue repository and decrypts them for preview, with
 * both steps on the IO dispatcher. create captures a payload and encrypts it with a newly
 * generated recovery code. It stores the ciphertext first and then saves the code under the stored
 * file's id. preview reads a stored file and decrypts it with a code the caller supplies.
 */
package pt.liga.iptv.backup

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pt.liga.iptv.repository.CatalogRepository

class LocalBackupManagerV2(
    context: Context,
    private val repository: CatalogRepository,
    val local: LocalEncryptedBackupStoreV2 = LocalEncryptedBackupStoreV2(context),
) {
    data class Created(
        val file: LocalEncryptedBackupStoreV2.Stored,
        val recoveryCode: String,
        val sources: Int,
        val activityRows: Int,
    )

    suspend fun create(
        lastSource: String?,
        hideAdult: Boolean,
        resumePlayback: Boolean,
        defaultEpgUrl: String?,
    ): Created = withContext(Dispatchers.IO) {
        val payload = repository.captureBackupPayload(
            lastSource,
            hideAdult,
            resumePlayback,
            defaultEpgUrl,
        )
        val recoveryCode = BackupEnvelopeV1.generateRecoveryCode()
        val encrypted = BackupPayloadCodecV1.encrypt(payload, recoveryCode)
        val stored = try {
            local.saveEncrypted(encrypted)
        } finally {
            // The ciphertext buffer is zeroed even when saving throws, so it does not stay in
            // memory.
            encrypted.fill(0)
        }
        try {
            local.recoveryKeys.save(stored.id, recoveryCode)
        } catch (error: Exception) {
            // The file is already written, so it is deleted if its code cannot be kept; the
            // original error is then rethrown to the caller.
            local.deleteAfterConfirmation(stored.id, true)
            throw error
        }
        Created(stored, recoveryCode, payload.sources.size, payload.activity.size)
    }

    suspend fun preview(fileId: String, recoveryCode: String): BackupPayloadV1 = withContext(Dispatchers.IO) {
        val encrypted = local.read(fileId)
        try {
            BackupPayloadCodecV1.decrypt(encrypted, recoveryCode)
        } finally {
            encrypted.fill(0)
        }
    }
}
