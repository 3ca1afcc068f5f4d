/*
 * Collects categories paired with remote ids under a count limit and an estimated byte budget.
 * snapshot then returns them, or a single fallback category when nothing was accepted.
 */
package pt.liga.iptv.repository

import pt.liga.iptv.domain.Category
import pt.liga.iptv.domain.Module
import pt.liga.iptv.domain.ProviderFailure
import pt.liga.iptv.domain.stableKey

internal class StalkerCategoryDiscovery(
    private val module: Module,
    private val maxBytes: Long,
    private val maxCategories: Int = 10_000,
) {
    private var bytes = 0L
    private var globalRemote:String? = null
    private val categories = mutableListOf<Pair<Category,String>>()
    private val remoteIds = hashSetOf<String>()
    val hasCategories:Boolean get() = categories.isNotEmpty()

    fun rememberVirtual(remote:String) { if (globalRemote == null) globalRemote = remote }

    fun accept(category:Category, remote:String) {
        // Charges 128 plus two per character of key, name and remote, so lengths 4, 6 and 2 add
        // 152. The charge is added before the limit check.
        bytes += 128 + (category.key.length + category.name.length + remote.length) * 2L
        if (categories.size >= maxCategories || bytes > maxBytes)
            throw ProviderFailure(ProviderFailure.Reason.FORMAT, evidence = "categories-limit")
        // A repeated remote id throws instead of being skipped.
        if (!remoteIds.add(remote))
            throw ProviderFailure(ProviderFailure.Reason.PAGINATION, evidence = "categories-duplicate")
        categories += category to remote
    }

    fun snapshot(): List<Pair<Category,String>> {
        if (categories.isEmpty())
            // Adds the fallback into the list itself, using the first remembered remote or "*".
            categories += Category(stableKey("stalker-global", module.name), "", 0) to
                (globalRemote ?: "*")
        return categories
    }
}
