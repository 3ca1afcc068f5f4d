package pt.liga.iptv.repository

import pt.liga.iptv.providers.StalkerProvider
import pt.liga.iptv.repository.CatalogRepository.EpgSyncOutcome

internal suspend fun CatalogRepository.importEpg(source: String): EpgSyncOutcome {
    val original = sourceConfigs.load(source)
    val provider = providers.getValue(original.protocol)
    val session = if (provider is StalkerProvider) provider.session(original) else original
    // Only a changed Stalker session is saved; the import re-reads config(source) to use it.
    if (session != original) updateConfig(source, original, session)
    importEpg(source, config(source), provider)
    val xml = dao.feed(source, "EPG")
    // An empty error means the EPG import was committed.
    val error = xml?.error.orEmpty().ifBlank {
        // No feed row or a blank generation fails even without a stored error.
        if (xml?.generation.isNullOrBlank()) "EPG sem dados confirmados." else ""
    }
    journal(source)?.details?.modules?.getValue("EPG")?.let {
        it.result = if (error.isEmpty()) "COMMITTED" else "FAILED"
        it.error = error
    }
    if (error.isNotBlank() && xml?.error.isNullOrBlank()) generationStore.recordFailure(source, "EPG", error)
    journal(source)?.finish(if (error.isEmpty()) "EPG_COMPLETED" else "EPG_FAILED")
    return when {
        error.isEmpty() -> EpgSyncOutcome.COMPLETED
        // Rate limiting is detected by the error message prefix alone.
        error.startsWith("A fonte limitou") -> EpgSyncOutcome.RATE_LIMITED
        else -> EpgSyncOutcome.FAILED
    }
}
