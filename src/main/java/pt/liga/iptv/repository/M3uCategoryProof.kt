/*
 * Holds a category's item count together with its content hash and category hash strings.
 */
package pt.liga.iptv.repository

data class M3uCategoryProof(val items: Int, val contentHash: String, val categoryHash: String)
