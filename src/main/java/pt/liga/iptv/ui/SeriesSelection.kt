/*
 * Pairs an opened series row with the generation captured when it was opened.
 */
package pt.liga.iptv.ui

import pt.liga.iptv.persistence.ContentEntity

data class SeriesSelection(val row: ContentEntity, val generation: String)
