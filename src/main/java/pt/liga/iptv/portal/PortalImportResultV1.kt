/*
 * Holds the two counts of an import: entries inserted and entries already present.
 */
package pt.liga.iptv.portal

data class PortalImportResultV1(
    val inserted: Int,
    val alreadyPresent: Int
)
