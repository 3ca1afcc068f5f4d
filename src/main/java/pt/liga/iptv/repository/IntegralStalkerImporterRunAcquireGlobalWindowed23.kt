package pt.liga.iptv.repository

import kotlin.jvm.internal.Ref
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.persistence.PortalCategoryEntity
import pt.liga.iptv.persistence.PortalPageEntity
import pt.liga.iptv.providers.StalkerProvider

private suspend fun IntegralStalkerImporter.runAcquireGlobalWindowed(
    stage: String,
    page: Int,
    report: StalkerProvider.BrowsePage,
    generation: String,
    global: Boolean,
    cursor: Ref.ObjectRef<PortalCategoryEntity>,
    received: Int,
    limit: Int?
) {
    // Both checks run before anything is moved or saved, so a rejected page leaves this generation
    // and the caller's cursor unchanged.
    if (dao.duplicateProviders(stage) > 0) {
        throw ProviderFailure(
            ProviderFailure.Reason.PAGINATION,
            message = "duplicate-identifiers",
        )
    }
    if (dao.overlapsPreviousPortalPage(stage, generation)) {
        throw ProviderFailure(
            ProviderFailure.Reason.PAGINATION,
            message = "duplicate-identifiers",
        )
    }
    dao.moveIntegralCategory(stage, generation, 0)
    if (global) {
        dao.insertCategories(dao.categorySnapshot(stage).map { item -> item.copy(generation = generation) })
    }
    // An empty page stores no page entry yet still advances the cursor.
    if (report.rows > 0) {
        dao.savePortalPage(
            PortalPageEntity(generation, page, report.digest, report.rows)
        )
    }
    // -1 marks an unknown total. With limit 120, received 120 completes; with no limit, only an
    // empty page does.
    val total = limit ?: -1
    // Done once the reported total is reached or a page comes back empty.
    val complete = limit != null && received == limit || report.rows == 0
    // The caller's cursor is advanced before it is stored.
    cursor.element = cursor.element.copy(
        generation = generation,
        page = page + 1,
        received = received,
        total = total,
        complete = complete,
        digest = report.digest,
        stage = ""
    )
    dao.savePortalCategory(cursor.element)
}
