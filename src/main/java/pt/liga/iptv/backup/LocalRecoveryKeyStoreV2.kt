/*
 * Keeps each local backup's recovery code in private shared preferences, keyed by the backup's
 * UUID string and sealed by a SecretCodec. save and remove commit synchronously and throw if the
 * commit fails. read returns null for an unknown id, and otherwise opens the stored value and runs
 * it through BackupEnvelopeV1.objectId again.
 */
package pt.liga.iptv.backup

import android.content.Context
import pt.liga.iptv.persistence.SecretBox
import pt.liga.iptv.persistence.SecretCodec
import java.util.UUID

class LocalRecoveryKeyStoreV2(
    context: Context,
    private val codec: SecretCodec = SecretBox(),
) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "liga-local-backup-recovery-v2",
        Context.MODE_PRIVATE,
    )

    fun save(backupId: String, recoveryCode: String) {
        requireUuid(backupId)
        BackupEnvelopeV1.objectId(recoveryCode)
        val encrypted = codec.seal(recoveryCode)
        require(encrypted != recoveryCode)
        check(prefs.edit().putString(backupId, encrypted).commit()) {
            "Falha ao preservar o código de recuperação local."
        }
    }

    fun read(backupId: String): String? {
        requireUuid(backupId)
        val sealed = prefs.getString(backupId, null) ?: return null
        return codec.open(sealed).also { BackupEnvelopeV1.objectId(it) }
    }

    fun remove(backupId: String) {
        requireUuid(backupId)
        check(prefs.edit().remove(backupId).commit()) {
            "Falha ao remover o código de recuperação local."
        }
    }

    private fun requireUuid(value: String) {
        // Only canonical lower-case UUID text passes, because the parsed value must print back
        // identically; upper-case or unpadded forms are rejected.
        require(runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)) {
            "Identificador de backup inválido."
        }
    }
}
