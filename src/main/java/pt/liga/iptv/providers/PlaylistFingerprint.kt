/*
 * Equality compares all five fields, including the optional normalizedHash.
 */
package pt.liga.iptv.providers

data class PlaylistFingerprint(val hash: String, val bytes: Long, val base: String, val charset: String?, val normalizedHash: String = "")
