/*
 * Tests whether a programme overlaps a half-open time window, rejecting programmes whose end is
 * not after their start.
 */
package pt.liga.iptv.ui.v2

import pt.liga.iptv.persistence.ProgrammeEntity

data class EpgDayWindow(val startMs: Long, val endExclusiveMs: Long) {
    fun contains(programme: ProgrammeEntity): Boolean =
        programme.startsAt < endExclusiveMs && programme.endsAt > startMs && programme.endsAt > programme.startsAt
}
