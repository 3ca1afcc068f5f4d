/*
 * Labels a playlist's first line by its apparent format: HTML, XML, other markup, JSON, HTTP text,
 * comments or plain text.
 */
package pt.liga.iptv.providers

object M3uHeaderEvidence {
    fun classify(firstLine: String): String {
        // A byte order mark is removed after leading whitespace, and then any whitespace behind it
        // is removed too.
        val value = firstLine.trimStart().removePrefix("\uFEFF").trimStart()
        return when {
            value.isEmpty() -> "m3u-header-empty"
            value.startsWith("<!doctype html", true) || value.startsWith("<html", true) || value.startsWith("<head", true) || value.startsWith("<body", true) -> "m3u-header-html"
            value.startsWith("<?xml", true) || value.startsWith("<tv", true) -> "m3u-header-xml"
            value.startsWith("<") -> "m3u-header-markup"
            value.startsWith("{") || value.startsWith("[") -> "m3u-header-json"
            value.startsWith("HTTP/", true) -> "m3u-header-http-text"
            value.startsWith("#") -> "m3u-header-comments-only"
            else -> "m3u-header-plain-text"
        }
    }
}
