/*
 * Holds a paired device's id and display name; equality compares both fields.
 */
package pt.liga.iptv.ui.v2

data class PairedLigaDevice(val id: String, val displayName: String)
