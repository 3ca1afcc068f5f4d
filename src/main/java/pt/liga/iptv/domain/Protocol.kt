/*
 * Enumerates the three source protocols: Stalker, Xtream and M3U.
 */
package pt.liga.iptv.domain

enum class Protocol {
    STALKER,
    XTREAM,
    M3U,
}
