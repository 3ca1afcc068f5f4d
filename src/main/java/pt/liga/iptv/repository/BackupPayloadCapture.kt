package pt.liga.iptv.repository

import pt.liga.iptv.backup.BackupActivityV1
import pt.liga.iptv.backup.BackupPayloadV1
import pt.liga.iptv.backup.BackupPreferencesV1
import pt.liga.iptv.backup.BackupSourceV1
import pt.liga.iptv.domain.SourceConfig

private class BackupPayloadCapture(
    private val repository: CatalogRepository,
    private val lastSource: String,
    private val hideAdult: Boolean,
    private val resumePlayback: Boolean,
    private val defaultEpgUrl: String,
) {
    suspend operator fun invoke(): BackupPayloadV1 {
        val sources = repository.dao.sourceSnapshot()
        // Hard caps for the backup format: at most 250 sources and 100000 activity rows.
        require(sources.size <= 250) {
            "Demasiadas fontes para o formato de backup actual."
        }
        // Ids of exported sources. Activity and lastSource pointing at any other source are
        // dropped.
        val retainedSources = sources.mapTo(HashSet()) { it.id }
        val activity = repository.dao.activitySnapshotForBackup()
        require(activity.size <= 100000) {
            "Demasiadas entradas de favoritos/histórico para o backup."
        }
        val exported = sources.map {
            val config = repository.gson.fromJson(
                repository.secrets.open(it.encryptedConfig), SourceConfig::class.java,
            ) ?: throw IllegalArgumentException("Configuração local inválida.")
            // The stored protocol column must agree with the decrypted config, otherwise the
            // export fails.
            check(config.protocol.name == it.protocol) { "Configuração local incoerente." }
            // The password is blanked, so a backup never carries it.
            BackupSourceV1(it.id, it.name, it.protocol, repository.gson.toJson(config.copy(password = "")), it.ordinal)
        }
        return BackupPayloadV1(
            1,
            System.currentTimeMillis(),
            exported,
            activity.filter { it.sourceId in retainedSources }.map {
                BackupActivityV1(it.sourceId, it.contentId, it.favourite, it.lastPlayed, it.positionMs)
            },
            BackupPreferencesV1(
                lastSource.takeIf { it in retainedSources }.orEmpty(),
                hideAdult, resumePlayback, defaultEpgUrl,
            ),
        )
    }
}
