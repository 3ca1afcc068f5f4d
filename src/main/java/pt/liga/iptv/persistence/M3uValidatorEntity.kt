/*
 * Immutable record pairing a source id and revision with an encrypted metadata string.
 */
package pt.liga.iptv.persistence

data class M3uValidatorEntity(
    val sourceId: String,
    val revision: String,
    val encryptedMetadata: String,
)
