package pt.liga.iptv.repository

import kotlin.jvm.internal.Ref
import pt.liga.iptv.domain.ImportReport

/** Copies the report's skipped count into the journal and keeps its EPG URL. */
private class ApplyImportReport(
    private val journal: SyncJournal,
    private val epg: Ref.ObjectRef<String?>
) {
    suspend operator fun invoke(report: ImportReport) {
        journal.details.m3uSkipped = report.skipped
        // Each call overwrites the EPG URL, so the last report applied wins.
        epg.element = report.epgUrl
    }
}
