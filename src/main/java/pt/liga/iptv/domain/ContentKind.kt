/*
 * Enumerates the five values a CatalogItem's kind field can take.
 */
package pt.liga.iptv.domain

enum class ContentKind { LIVE, MOVIE, SERIES, EPISODE, SEASON }
