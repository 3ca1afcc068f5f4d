package pt.liga.iptv.ui

import pt.liga.iptv.domain.Module

/**
 * Only TV, MOVIES and SERIES map to a module; other destinations give null.
 */
fun Destination.module():Module? =
    when (this) {
        Destination.TV -> Module.LIVE
        Destination.MOVIES -> Module.MOVIES
        Destination.SERIES -> Module.SERIES
        else -> null
    }
