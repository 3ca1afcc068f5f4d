/*
 * Two input modes a layout can target: remote navigation or touch.
 */
package pt.liga.iptv.ui.v2

enum class LigaInteraction { REMOTE, TOUCH }
