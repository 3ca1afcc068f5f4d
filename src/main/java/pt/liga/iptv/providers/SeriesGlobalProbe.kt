package pt.liga.iptv.providers

import kotlin.jvm.internal.Ref
import pt.liga.iptv.domain.ProviderFailure

/**
 * Counts rows that have both an id and a name. Any row missing either fails the probe.
 */
private fun StalkerRow.seriesGlobalProbe(rows: Ref.IntRef) {
    if (value("id", "movie_id", "series_id").isBlank() || value("name", "title").isBlank()) {
        throw ProviderFailure(ProviderFailure.Reason.FORMAT, detail = "series-global-probe")
    }
    rows.element++
}
