/*
 * A snapshot of what the player shows: the row, its resolved request or error text, the resume
 * position, any replayed programme, and the trace for this playback start.
 */
package pt.liga.iptv.ui

import pt.liga.iptv.domain.PlaybackRequest
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.ProgrammeEntity
import pt.liga.iptv.providers.PlaybackIntent
import pt.liga.iptv.providers.PlaybackTrace

data class PlaybackState(
    val row: ContentEntity,
    val request: PlaybackRequest? = null,
    val error: String = "",
    val resumePosition: Long = 0L,
    val trace: PlaybackTrace = PlaybackTrace(),
    val intention: PlaybackIntent =
        PlaybackIntent(false),
    val replayProgramme: ProgrammeEntity? = null
)
