/*
 * Shape of a Stalker record: root name, fields, array counts per path and element maps.
 */
package pt.liga.iptv.providers

data class StalkerStructure(
    val root: String = "record",
    val fields: Map<String, String> = emptyMap(),
    val arrays: Map<String, Int> = emptyMap(),
    val elements: Map<String, Map<String, Int>> = emptyMap(),
)
