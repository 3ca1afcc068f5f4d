package pt.liga.iptv.ui.v2

import androidx.compose.runtime.MutableState
import pt.liga.iptv.backup.LocalBackupManagerV2
import pt.liga.iptv.backup.LocalEncryptedBackupStoreV2

/**
 * Each run writes a new backup and then updates the UI state. A failure in create or list leaves
 * the state fields as they were up to that step.
 */
internal class CreateLocalBackupAction(
    private val manager: LocalBackupManagerV2,
    private val lastSource: String?,
    private val hideAdult: Boolean,
    private val resumePlayback: Boolean,
    private val defaultEpgUrl: String,
    private val createdState: MutableState<LocalBackupManagerV2.Created?>,
    private val selectedIdState: MutableState<String?>,
    private val recordsState: MutableState<List<LocalEncryptedBackupStoreV2.Stored>>,
    private val feedbackState: MutableState<String>,
) {
    suspend operator fun invoke() {
        val created = manager.create(lastSource, hideAdult, resumePlayback, defaultEpgUrl)
        createdState.value = created
        selectedIdState.value = created.file.id
        // Reload the list after creating, so the new file that was just selected appears in it.
        recordsState.value = manager.local.list()
        feedbackState.value = "Backup guardado: ${created.sources} lista(s) e ${created.activityRows} entrada(s) de actividade."
    }
}
