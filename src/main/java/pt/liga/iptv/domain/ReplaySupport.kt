/*
 * Whether a source offers replay; Provider.replaySupport returns UNSUPPORTED by default.
 */
package pt.liga.iptv.domain

enum class ReplaySupport { UNSUPPORTED, AVAILABLE }
