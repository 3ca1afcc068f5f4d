/*
 * Immutable row holding an id together with its encrypted playback string.
 */
package pt.liga.iptv.persistence

data class PlaybackVerificationRow(
    val id: String,
    val encryptedPlayback: String,
)
