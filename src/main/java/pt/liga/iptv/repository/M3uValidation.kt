/*
 * Bundles a hash, byte count, base string, optional charset, skipped count, epg string and module
 * proofs keyed by string.
 */
package pt.liga.iptv.repository

/**
 * The format field takes M3uCacheIntegrity.FORMAT when a caller omits it.
 */
internal data class M3uValidation(
    val format: Int = M3uCacheIntegrity.FORMAT,
    val hash: String,
    val bytes: Long,
    val base: String,
    val charset: String?,
    val skipped: Int,
    val epg: String,
    val modules: Map<String, M3uModuleProof>,
    val normalizedHash: String = ""
)
