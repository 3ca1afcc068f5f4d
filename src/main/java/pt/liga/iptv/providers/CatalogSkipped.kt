package pt.liga.iptv.providers

import kotlin.jvm.internal.Ref
import pt.liga.iptv.domain.ImportReport

// Copies the report's skipped count into the caller's shared counter.
private suspend fun recordSkipped(report: ImportReport, skipped: Ref.IntRef) {
    // Overwrites rather than adds, so the counter holds only the latest report's count.
    skipped.element = report.skipped
}
