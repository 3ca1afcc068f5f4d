package pt.liga.iptv.repository

import pt.liga.iptv.domain.Module
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.persistence.FeedEntity
import pt.liga.iptv.persistence.PortalCategoryEntity
import pt.liga.iptv.providers.StalkerProvider

private class RecoverRepeatedLivePages(
    private val importer: IntegralStalkerImporter,
    private val source: String,
    private val revision: String,
    private val recoveryGeneration: String,
    private val first: StalkerProvider.GlobalLiveRecoveryProof,
    private val portalModule: String,
    private val cursors: List<PortalCategoryEntity>,
    private val stage: FeedEntity
) {
    suspend operator fun invoke() {
        val current = importer.dao.source(source)
        // A deleted source (null) also fails here, so recovery never writes a feed for a changed
        // or removed configuration.
        if (current?.configurationRevision != revision) {
            throw ProviderFailure(ProviderFailure.Reason.INVALID_CONFIG, detail = "source-changed")
        }
        // Read before the save below overwrites it, so its generation can still be released
        // afterwards.
        val previous = importer.dao.feed(source, "LIVE")
        importer.dao.saveFeed(
            FeedEntity(
                source,
                "LIVE",
                recoveryGeneration,
                System.currentTimeMillis(),
                first.items
            )
        )
        // Staging is cleared only after the live feed has been saved.
        importer.dao.deleteFeed(source, "STAGING:LIVE")
        importer.dao.deletePortalModule(source, portalModule)
        importer.generationStore.discardStagedGlobal(source, Module.LIVE)
        // Generations written by the abandoned page cursors are no longer referenced.
        cursors.map(PortalCategoryEntity::generation)
            .filterNot(String::isNullOrBlank)
            .distinct()
            .forEach { importer.generationStore.removePortalGeneration(it) }
        importer.generationStore.removePortalGeneration(stage.generation)
        // Skipped when it equals recoveryGeneration, because the saved LIVE feed now points at it.
        previous?.generation
            ?.takeIf { it.isNotBlank() && it != recoveryGeneration }
            ?.let { importer.generationStore.removePortalGeneration(it) }
    }
}
