/*
 * Validates a staged page of provider results, then commits it into a generation and advances the
 * category cursor. Both duplicate checks run before any write, so a failing page raises a
 * pagination ProviderFailure and leaves the generation untouched. After that, staged categories
 * are moved, optionally snapshotted globally, the page digest recorded and the cursor saved.
 */
package pt.liga.iptv.repository

import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.persistence.PortalCategoryEntity
import pt.liga.iptv.persistence.PortalPageEntity
import pt.liga.iptv.providers.StalkerProvider

private suspend fun IntegralStalkerImporter.runAcquire(
    pageStage: String,
    generation: String,
    global: Boolean,
    report: StalkerProvider.BrowsePage,
    page: Int,
    cursor: PortalCategoryEntity,
    received: Int,
    limit: Int?
) {
    if (dao.duplicateProviders(pageStage) > 0) {
        throw ProviderFailure(
            ProviderFailure.Reason.PAGINATION,
            message = "duplicate-identifiers",
        )
    }
    // Rejects a page whose identifiers overlap rows already acquired for this generation, which
    // catches a provider repeating earlier pages.
    if (dao.overlapsPreviousPortalPage(pageStage, generation)) {
        throw ProviderFailure(
            ProviderFailure.Reason.PAGINATION,
            message = "duplicate-identifiers",
        )
    }
    dao.moveIntegralCategory(pageStage, generation, 0)
    if (global) {
        dao.insertCategories(dao.categorySnapshot(pageStage).map { category -> category.copy(generation = generation) })
    }
    // An empty page gets no page record, but it still marks the cursor complete.
    if (report.rows > 0) {
        dao.savePortalPage(
            PortalPageEntity(generation, page, report.digest, report.rows)
        )
    }
    val total = limit ?: -1
    // Done once the reported total is reached or a page comes back empty.
    val complete = limit != null && received >= limit || report.rows == 0
    // The cursor moves to the next page and its stage is cleared. For example, after page 3 it
    // stores page 4, with received copied as given.
    dao.savePortalCategory(
        cursor.copy(
            generation = generation,
            page = page + 1,
            received = received,
            total = total,
            complete = complete,
            digest = report.digest,
            stage = ""
        )
    )
}
