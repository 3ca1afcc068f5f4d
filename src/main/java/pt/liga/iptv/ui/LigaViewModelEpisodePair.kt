package pt.liga.iptv.ui

/**
 * Keeps the opened season id paired with the key, unchanged.
 */
private fun episodePair(openedSeasonId: Int, key: String): Pair<Int, String> =
    Pair(openedSeasonId, key)
