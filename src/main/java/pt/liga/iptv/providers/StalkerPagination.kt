/*
 * Walks a Stalker catalogue page by page from page 1, passing each page number as the "p"
 * parameter to the supplied fetcher, which streams rows to the caller's sink. While rows stream,
 * each page's identity values are hashed into a fresh SHA-256 digest and counted, and the loop
 * reads that count and digest only after the fetch returns. The first declared total becomes the
 * expected count. Paging stops on an empty page or once the delivered count reaches the total. A
 * changed total, a repeated page fingerprint or an overshoot raises a pagination failure.
 */
package pt.liga.iptv.providers

import java.security.MessageDigest
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.SourceConfig

/**
 * The caller supplies a page fetcher and record sink. Pagination only decides the next
 * page, verifies payload identity evidence, and rejects contradictory totals or
 * non-advancing pages.
 */
internal class StalkerPagination(
    private val fetch: suspend (
        SourceConfig,
        String,
        Map<String, String>,
        suspend (StalkerRow) -> Unit,
    ) -> PageInfo,
) {
    suspend fun paginateRich(
        config: SourceConfig,
        type: String,
        params: Map<String, String>,
        emit: suspend (StalkerRow) -> Unit,
    ) {
        // Set from the first page that reports a total; later totals must match exactly, so a
        // total of 50 followed by 48 throws.
        var expected: Int? = null
        var delivered = 0

        var emittedOnPage = 0
        var pageDigest = MessageDigest.getInstance("SHA-256")
        val emittedPages = HashSet<String>()
        var page = 1
        var triedPageZero = false

        // Resets the page counter and digest before every fetch, so after it returns they describe
        // only that page.
        suspend fun fetchPage(pageNumber: Int): PageInfo {
            currentCoroutineContext().ensureActive()
            emittedOnPage = 0
            pageDigest = MessageDigest.getInstance("SHA-256")
            // Adding the pair last overrides any "p" already present in the caller's params.
            return fetch(config, type, params + ("p" to pageNumber.toString())) { row ->
                // Fixed ordering and a terminator prevent equivalent payloads with
                // different field boundaries from colliding.
                for (identityField in identityFields) {
                    row[identityField]?.takeIf(String::isNotBlank)?.let {
                        pageDigest.update(it.toByteArray(Charsets.UTF_8))
                    }
                    // The separator is written even when a field is missing or blank, so every
                    // field keeps its position in the hash.
                    pageDigest.update(0.toByte())
                }
                pageDigest.update(row.value("cmd", "name", "title").toByteArray(Charsets.UTF_8))
                pageDigest.update(0.toByte())
                emit(row)
                emittedOnPage++
            }
        }

        var info = fetchPage(page)

        while (true) {
            val totalItems = info.total
            if (expected != null && totalItems != null && expected != totalItems) {
                throw ProviderFailure(ProviderFailure.Reason.PAGINATION)
            }
            val declaredPageSize = info.pageSize
            // A negative total, or a non-positive page size on a page that delivered
            // records, cannot be advanced.
            if (
                totalItems?.let { it < 0 } == true ||
                (declaredPageSize != null &&
                    declaredPageSize <= 0 &&
                    emittedOnPage > 0)
            ) {
                throw ProviderFailure(
                    ProviderFailure.Reason.PAGINATION,
                    stage = "pagination",
                )
            }
            if (totalItems != null) expected = totalItems
            // An empty first page whose total is declared as zero is a valid empty catalogue and
            // skips the page-zero retry.
            if (emittedOnPage == 0 && delivered == 0 && expected == 0) return

            // An empty first page is retried once as page zero.
            if (emittedOnPage == 0 && delivered == 0 && !triedPageZero) {
                triedPageZero = true
                page = 0
            } else {
                if (emittedOnPage == 0) {
                    if (expected != null && delivered != expected) {
                        throw ProviderFailure(ProviderFailure.Reason.PAGINATION)
                    }
                    return
                }
                // Caps the fingerprint set so a server that never stops paging cannot grow memory
                // without bound.
                if (emittedPages.size >= maximumTrackedPageProofs) {
                    throw ProviderFailure(
                        ProviderFailure.Reason.LIMIT,
                        stage = "pagination-proof-limit",
                    )
                }
                val fingerprint = pageDigest.digest().joinToString("") { "%02x".format(it) }
                // An identical fingerprint means a page repeated earlier rows, for example when
                // the server ignores "p", and paging would never advance.
                if (!emittedPages.add(fingerprint)) {
                    throw ProviderFailure(ProviderFailure.Reason.PAGINATION)
                }

                // With a total of 45 and pages of 20, 20 and 5, delivered reaches 45 and returns;
                // a sixth row on the last page makes 46 and throws.
                delivered += emittedOnPage
                if (expected != null && delivered > expected) {
                    throw ProviderFailure(ProviderFailure.Reason.PAGINATION)
                }
                if (expected != null && delivered == expected) return
                page++
            }
            info = fetchPage(page)
        }
    }

    companion object {
        /**
         * Hashed in this fixed order for every row, so the same record always yields the same
         * contribution to a page fingerprint.
         */
        internal val identityFields = arrayOf(
            "id", "movie_id", "series_id", "ch_id", "season_id", "episode_id", "video_id",
        )
        private const val maximumTrackedPageProofs = 100_000
    }
}
