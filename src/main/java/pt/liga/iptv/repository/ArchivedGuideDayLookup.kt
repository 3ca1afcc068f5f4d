package pt.liga.iptv.repository

import java.time.LocalDate
import kotlin.coroutines.cancellation.CancellationException
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.ProgrammeEntity
import pt.liga.iptv.providers.StalkerProvider

private class ArchivedGuideDayLookup(
    private val repository: CatalogRepository,
    private val row: ContentEntity,
    private val day: LocalDate,
) {
    suspend operator fun invoke(): List<ProgrammeEntity> {
        // Only live rows with a provider id can have an archive, so anything else gets an empty
        // guide.
        if (row.kind != "LIVE" || row.providerId.isBlank()) return emptyList()
        val config = repository.config(row.sourceId)
        // Only the Stalker provider offers archived days, and other protocols yield an empty list.
        val stalker = repository.providers[config.protocol] as? StalkerProvider ?: return emptyList()
        return try {
            // Programmes use the EPG id when set, else providerId, the same fallback as
            // ChannelGuideSink.
            val id = row.epgId.ifBlank { row.providerId }
            stalker.archivedGuideDay(config, row.providerId, day).map {
                ProgrammeEntity(row.generation, id, it.startsAt, it.endsAt, it.title, it.description)
            }
        } catch (e: CancellationException) {
            // Rethrown so the failure handling below never swallows cancellation.
            throw e
        } catch (failure: ProviderFailure) {
            // Providers without a usable archive yield an empty guide instead of an error.
            if (failure.reason in setOf(ProviderFailure.Reason.UNSUPPORTED, ProviderFailure.Reason.EMPTY, ProviderFailure.Reason.FORMAT) ||
                (failure.reason == ProviderFailure.Reason.HTTP &&
                    failure.httpCode in setOf(404, 405)
                )
            ) emptyList() else throw failure
        }
    }
}
