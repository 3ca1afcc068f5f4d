/*
 * Describes an offered update: version, SHA-256 digest, size, minimum SDK, notes.
 */
package pt.liga.iptv.update

data class LigaUpdateManifest(
    val versionCode: Long,
    val versionName: String,
    val sha256: String,
    val bytes: Long,
    val minSdk: Int,
    val notes: String,
)
