package pt.liga.iptv.persistence

/**
 * The digest and item count of one fetched portal page of a generation.
 */
data class PortalPageEntity(
    val generation: String,
    val page: Int,
    val digest: String,
    val items: Int,
)
