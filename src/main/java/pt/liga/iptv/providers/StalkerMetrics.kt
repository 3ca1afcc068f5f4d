/*
 * Accumulates request counters, timings and first-seen diagnostics for a Stalker run, with
 * per-action counters kept in operations keyed by action name. merge folds another instance into
 * this one: counters and timings are summed, peaks and reductions take the maximum, first-seen
 * issues keep the existing value, and last-value fields take the other's value.
 */
package pt.liga.iptv.providers

class StalkerMetrics {
    val operations = linkedMapOf<String, StalkerOperation>()
    var dnsRetries = 0; var dnsWaitMs = 0L; var rateWaitMs = 0L; var cadenceMs = 0L
    var renewals = 0; var parsingNs = 0L; var callbackNs = 0L; var bodyReadNs = 0L
    var firstPageIssue: StalkerPageIssue? = null
    val variants = linkedMapOf<String, Int>()
    val requestsByStage = linkedMapOf<String, Int>()
    val bodyWindowMsByStage = linkedMapOf<String, Long>()
    var parallelLimit = 1
    var parallelPeak = 0
    var parallelReductions = 0
    var firstIncompatibility: StalkerIncompatibility? = null
    @Transient var lastIncompatibility: StalkerIncompatibility? = null

    fun merge(other: StalkerMetrics) {
        dnsRetries += other.dnsRetries
        dnsWaitMs += other.dnsWaitMs
        // First-seen wins: the other's issue is taken only when this instance has none yet.
        if (firstPageIssue == null) firstPageIssue = other.firstPageIssue
        renewals += other.renewals
        rateWaitMs += other.rateWaitMs
        cadenceMs += other.cadenceMs
        parsingNs += other.parsingNs
        callbackNs += other.callbackNs
        bodyReadNs += other.bodyReadNs
        parallelPeak = maxOf(parallelPeak, other.parallelPeak)
        // Unlike the peak and reductions beside it, the limit is overwritten, so the last merged
        // instance's limit stands.
        parallelLimit = other.parallelLimit
        parallelReductions = maxOf(parallelReductions, other.parallelReductions)
        if (firstIncompatibility == null) firstIncompatibility = other.firstIncompatibility
        for ((action, source) in other.operations) {
            val target = operation(action)
            target.requests += source.requests
            target.responseMs += source.responseMs
            target.rows += source.rows
            target.pages += source.pages
            // lastPage and lastHttp take the source's value unconditionally rather than being
            // combined.
            target.lastPage = source.lastPage
            target.repeats += source.repeats
            target.waits += source.waits
            target.waitMs += source.waitMs
            target.lastHttp = source.lastHttp
            // Codes are summed per key, so {200:3} merged with {200:2, 404:1} gives {200:5,
            // 404:1}.
            for ((code, count) in source.codes) target.codes[code] = (target.codes[code] ?: 0) + count
        }
        for ((path, count) in other.variants) variants[path] = (variants[path] ?: 0) + count
        for ((stage, count) in other.requestsByStage) requestsByStage[stage] = (requestsByStage[stage] ?: 0) + count
        for ((stage, ms) in other.bodyWindowMsByStage) bodyWindowMsByStage[stage] = (bodyWindowMsByStage[stage] ?: 0L) + ms
    }

    /**
     * Creates the entry on first use; a null action shares the entry of the empty action name.
     */
    internal fun operation(action: String?) = operations.getOrPut(action.orEmpty()) { StalkerOperation() }

    /**
     * merge never touches the fields from here down, so they keep only this instance's values.
     */
    var globalChecks = 0; var globalTotal = -1; var globalItems = 0; var globalCached = false
    var globalEvidence = ""; var globalCandidateAt = 0L; var categoryChecks = 0; var reusedCategories = 0
    var identityQueries = 0; var identityHits = 0
    var waiting = false
}
