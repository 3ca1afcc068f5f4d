/*
 * Names one catalog category with its position; adult defaults to false.
 */
package pt.liga.iptv.domain

data class Category(
    val key: String,
    val name: String,
    val ordinal: Int,
    val adult: Boolean = false,
)
