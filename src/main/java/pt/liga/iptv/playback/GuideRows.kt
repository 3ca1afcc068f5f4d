package pt.liga.iptv.playback

import pt.liga.iptv.persistence.ProgrammeEntity

/**
 * A programme can be replayed when the channel supports replay and the programme has ended (one
 * ending exactly now counts as ended) with a positive length.
 */
fun isGuideArchiveCandidate(programme: ProgrammeEntity, now: Long, supported: Boolean): Boolean =
    supported && programme.endsAt <= now && programme.endsAt > programme.startsAt

/**
 * The player's guide with newly loaded rows added: on equal start times the row already shown
 * wins, and the result is ordered by start time.
 */
fun mergePlayerGuideRows(current: List<ProgrammeEntity>, loaded: List<ProgrammeEntity>): List<ProgrammeEntity> =
    (current + loaded).distinctBy { it.startsAt }.sortedBy { it.startsAt }
