package pt.liga.iptv.ui

import pt.liga.iptv.persistence.ProgrammeEntity

private class GuideWindowComparator<T> : Comparator<T> {
    /**
     * Ascending startsAt order; any argument that is not ProgrammeEntity throws
     * ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (a as ProgrammeEntity).startsAt,
        (b as ProgrammeEntity).startsAt,
    )
}
