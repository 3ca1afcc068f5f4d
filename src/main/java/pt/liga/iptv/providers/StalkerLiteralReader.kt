/*
 * A pass-through Reader that scans each chunk after the delegate fills it, keeping string state
 * and bracket depth across calls. It fails with FORMAT once a quoted string or a bare token passes
 * 65,536 characters, or once nesting goes past 64.
 */
package pt.liga.iptv.providers

import java.io.Reader
import pt.liga.iptv.domain.ProviderFailure

/** Rejects oversized literals or too-deep nesting while passing characters through. */
class StalkerLiteralReader(private val delegate: Reader) : Reader() {
    private var depth = 0
    private var quoted = false
    private var escaped = false
    private var length = 0

    private fun check(c: Char) {
        if (quoted) {
            length++
            if (length > 65_536) throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "series-json-field")
            // Inside quotes the count includes escape characters and the closing quote, e.g. "ab"
            // reaches 3 before the state resets.
            if (escaped) escaped = false else if (c == '\\') escaped = true else if (c == '"') {
                quoted = false; length = 0
            }
            return
        }
        when {
            c == '"' -> { quoted = true; length = 0 }
            c in "{[" -> { depth++; if (depth > 64) throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "series-json-depth"); length = 0 }
            c in "}]" -> { depth--; length = 0 }
            c.isWhitespace() || c in ":," -> length = 0
            else -> { length++; if (length > 65_536) throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "series-json-field") }
        }
    }
    /**
     * The check runs after the buffer is already filled, so the failure comes on the chunk holding
     * the first character past a limit; results of -1 or 0 check nothing.
     */
    override fun read(buffer: CharArray, offset: Int, count: Int): Int = delegate.read(buffer, offset, count).also {
        if (it > 0) for (index in offset until offset + it) check(buffer[index])
    }
    override fun close() = delegate.close()
}
