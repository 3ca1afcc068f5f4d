/*
 * Immutable pairing of a selected content row with a generation string, compared by value.
 */
package pt.liga.iptv.ui

import pt.liga.iptv.persistence.ContentEntity

data class DetailSelection(
    val row: ContentEntity,
    val generation: String,
)
