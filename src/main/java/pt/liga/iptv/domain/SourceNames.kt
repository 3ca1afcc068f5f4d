/*
 * Screens text for private data with one shared pattern: each function reports a match, replaces
 * the text, or drops it.
 */
package pt.liga.iptv.domain

// Matches URLs, percent/HTML escapes, credential assignments, query parameters, host paths and IP addresses.
private val sensitive = Regex(
    "(?i)(?:[a-z][a-z0-9+.-]*://|%[0-9a-f]{2}|&#|" +
        "(?:password|passwd|pwd|username|user|token|secret|api_key|auth|mac)" +
        "\\s*[:=]|[?&][a-z0-9_-]+=|\\b(?:[a-z0-9-]+\\.)+[a-z]{2,}/|" +
        "\\b(?:\\d{1,3}\\.){3}\\d{1,3}[:/])",
)

private fun privateText(value: String) = value.contains(sensitive)

fun safeSourceLabel(name: String, protocol: String): String = name

fun sourceNameContainsPrivateData(name: String) = privateText(name)

/**
 * Any match hides the whole message behind a fixed placeholder, not just the matching part.
 */
fun safeDiagnosticText(value: String) = if (value.contains(sensitive)) "Mensagem ocultada por conter dados privados." else value

fun safeEvidenceLine(value: String): String {
    // Only the first line, cut to 120 characters, is checked; blank or matching lines return an
    // empty string.
    val line = value.lineSequence().firstOrNull().orEmpty().take(120)
    return line.takeIf { it.isNotBlank() && !it.contains(sensitive) }.orEmpty()
}
