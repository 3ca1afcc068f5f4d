package pt.liga.iptv.repository

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** A started season's bookkeeping runs in NonCancellable so cancellation cannot interrupt it. */
private suspend fun CatalogRepository.reportSeason(
    sink: CatalogImportSink,
    resumable: Ref.BooleanRef,
    source: String,
    resumeMarker: String,
    generation: String,
    revision: String,
    season: String,
) = withContext(NonCancellable) {
    // Cancelling between flush and saves could leave resumable true without the feeds that back
    // it.
    saveSeasonFeeds(sink, resumable, source, resumeMarker, generation, revision, season)
}
