/*
 * Per-category record keyed by source, module and category ids, carrying paging progress, a
 * digest, an error and fallback fields.
 */
package pt.liga.iptv.persistence

data class PortalCategoryEntity(
    val sourceId: String,
    val module: String,
    val categoryId: String,
    val remoteId: String,
    val generation: String = "",
    val nextPage: Int = 0,
    val received: Int = 0,
    val total: Int = -1,
    val complete: Boolean = false,
    val lastDigest: String = "",
    val error: String = "",
    val revision: String = "",
    val fallbackGeneration: String = "",
    val fallbackCount: Int = 0,
    val fallbackComplete: Boolean = false,
)
