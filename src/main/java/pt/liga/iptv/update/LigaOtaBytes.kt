package pt.liga.iptv.update

/**
 * What a transport wrote to its destination: the byte count and the lower-case hex SHA-256 of those
 * bytes, both compared with the manifest before the signature is examined.
 */
data class LigaOtaBytes(
    val size: Long,
    val checksum: String,
)
