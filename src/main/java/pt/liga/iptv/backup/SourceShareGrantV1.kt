/*
 * Holds one share grant: issuer, holder, optional parent, shared sources, resharing rights,
 * remaining hops and expiry.
 */
package pt.liga.iptv.backup

data class SourceShareGrantV1(
    val grantId: String,
    val issuerDeviceId: String,
    val holderDeviceId: String,
    val parentGrantId: String?,
    val sourceIds: List<String>,
    val canShareExternally: Boolean,
    val externalHopsRemaining: Int,
    val expiresAtMs: Long
)
