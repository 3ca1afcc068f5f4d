/*
 * Plain value pairing an item count with a next-ordinal number; it is not a Room table.
 */
package pt.liga.iptv.persistence

data class TitleCopySummary(val items: Int, val nextOrdinal: Int)
