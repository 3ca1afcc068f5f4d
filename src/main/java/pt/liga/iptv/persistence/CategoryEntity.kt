package pt.liga.iptv.persistence

/**
 * A category of one catalogue generation, keyed by generation plus id.
 */
data class CategoryEntity(
    val generation: String,
    val id: String,
    val name: String,
    val ordinal: Int,
    val adult: Boolean = false,
)
