package pt.liga.iptv.providers

/**
 * Orders entries by lowercased key; elements that are not Map.Entry throw ClassCastException.
 */
private class XtreamReplayKeyComparator<T> : Comparator<T> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: T, b: T): Int = compareValues(
        (a as Map.Entry<String, String>).key.lowercase(),
        (b as Map.Entry<String, String>).key.lowercase(),
    )
}
