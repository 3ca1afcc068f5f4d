/*
 * One array item: a field name and a type, with an optional scalar, fields map or row.
 */
package pt.liga.iptv.providers

internal data class ArrayEntry(
    val field: String,
    val type: String,
    val scalar: String = "",
    val fields: Map<String, String> = emptyMap(),
    val row: StalkerRow? = null,
)
