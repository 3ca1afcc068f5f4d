package pt.liga.iptv.ui.v2

import android.net.Uri
import androidx.compose.runtime.MutableState
import pt.liga.iptv.backup.LocalBackupManagerV2
import pt.liga.iptv.backup.LocalEncryptedBackupStoreV2

internal suspend fun importDocumentBackup(manager: LocalBackupManagerV2, uri: Uri, records: MutableState<List<LocalEncryptedBackupStoreV2.Stored>>, selectedId: MutableState<String>, feedback: MutableState<String>) {
    val imported = manager.local.importDocument(uri)
    // The records are reloaded before the new id is selected. If the import throws, all three
    // states stay untouched.
    records.value = manager.local.list()
    selectedId.value = imported.id
    feedback.value = "Backup cifrado importado e guardado. Nenhuma configuração foi alterada."
}
