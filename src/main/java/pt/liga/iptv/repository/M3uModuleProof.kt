/*
 * Pairs a generation string and item count with category proofs keyed by string.
 */
package pt.liga.iptv.repository

data class M3uModuleProof(val generation: String, val items: Int, val categories: Map<String, M3uCategoryProof>)
