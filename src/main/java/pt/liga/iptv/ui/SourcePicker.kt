/*
 * Picks the source to select, preferring the entry whose id matches last.
 */
package pt.liga.iptv.ui

import pt.liga.iptv.persistence.SourceEntity

/**
 * No match for last falls back to the first entry, and an empty list yields null.
 */
internal fun pickSource(sources: List<SourceEntity>, last: String?): SourceEntity? =
    sources.firstOrNull { it.id == last } ?: sources.firstOrNull()
