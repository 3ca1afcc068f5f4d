package pt.liga.iptv.repository

import pt.liga.iptv.persistence.ProgrammeEntity

private class ProgrammeStartComparator : Comparator<ProgrammeEntity> {
    /**
     * Orders by start time only, so programmes with equal starts compare equal.
     */
    override fun compare(a: ProgrammeEntity, b: ProgrammeEntity): Int =
        a.startsAt.compareTo(b.startsAt)
}
