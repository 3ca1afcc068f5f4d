package pt.liga.iptv.ui.v2

import android.net.Uri
import androidx.compose.runtime.MutableState
import pt.liga.iptv.backup.LocalBackupManagerV2

internal suspend fun exportDocumentBackup(manager: LocalBackupManagerV2, id: String, uri: Uri, feedback: MutableState<String>) {
    manager.local.exportToDocument(id, uri)
    // Set only after the export returns; if it throws, the earlier feedback text stays.
    feedback.value = "Cópia cifrada exportada para fora da aplicação."
}
