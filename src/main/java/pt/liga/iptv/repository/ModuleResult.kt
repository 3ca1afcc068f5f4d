/*
 * Holds one module's mutable outcome: counts of received, confirmed, episode, season and tree
 * items, plus status strings that start as PENDING and TITLES_COMPLETE.
 */
package pt.liga.iptv.repository

data class ModuleResult(
    @Volatile var received: Int = 0,
    var confirmed: Int = 0,
    var cachePreserved: Boolean = false,
    var result: String = "PENDING",
    var error: String = "",
    var categoriesConfirmed: Int = 0,
    var discovered: Int = 0,
    var completed: Int = 0,
    var pending: Int = 0,
    var expected: Int = -1,
    var method: String = "",
    var integral: Boolean = false,
    var titlesComplete: Boolean = false,
    var treesExpected: Int = 0,
    var treesCompleted: Int = 0,
    var treesComplete: Boolean = false,
    var episodesReceived: Int = 0,
    var episodesConfirmed: Int = 0,
    var seasonsReceived: Int = 0,
    var seasonsConfirmed: Int = 0,
    var metadataState: String = "TITLES_COMPLETE",
    var metadataError: String = "",
    var skipReason: String = ""
)
