/*
 * Immutable pairing of interaction mode and content column count, as returned by LigaLayoutPolicy.
 */
package pt.liga.iptv.ui.v2

data class LigaLayoutSpec(val interaction: LigaInteraction, val contentColumns: Int)
