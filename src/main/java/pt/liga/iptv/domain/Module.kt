/*
 * Catalogue sections a provider imports: live channels, movies and series.
 */
package pt.liga.iptv.domain

enum class Module {
    LIVE,
    MOVIES,
    SERIES,
}
