package pt.liga.iptv.repository

import java.util.concurrent.CancellationException
import pt.liga.iptv.domain.ProviderFailure

private suspend fun SeriesTreeStore.importTree6(
    resumable: Boolean,
    error: CancellationException,
    source: String,
    resumeModule: String,
    generation: String,
) {
    // Unless resuming is allowed and no restart was requested, drop the resume feed, its "module:"
    // children and the generation.
    if (!resumable || (error as? ProviderFailure)?.stage == "series-resume-restart") {
        dao.deleteFeed(source, resumeModule)
        dao.sourceFeeds(source)
            .filter { feed -> feed.module.startsWith("$resumeModule:") }
            .forEach { feed -> dao.deleteFeed(source, feed.module) }
        generations.removeGeneration(generation)
    }
}
