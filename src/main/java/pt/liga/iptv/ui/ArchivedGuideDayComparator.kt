package pt.liga.iptv.ui

import pt.liga.iptv.persistence.ProgrammeEntity

private class ArchivedGuideDayComparator<T> : Comparator<T> {
    /**
     * Sorts by startsAt ascending; a non-ProgrammeEntity argument throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (a as ProgrammeEntity).startsAt,
        (b as ProgrammeEntity).startsAt,
    )
}
