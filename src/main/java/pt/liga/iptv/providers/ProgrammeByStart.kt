package pt.liga.iptv.providers

import pt.liga.iptv.domain.Programme

/**
 * Orders programmes by start time alone; equal starts compare as equal.
 */
private class ProgrammeByStart : Comparator<Programme> {
    override fun compare(a: Programme, b: Programme) = compareValues(a.startsAt, b.startsAt)
}
