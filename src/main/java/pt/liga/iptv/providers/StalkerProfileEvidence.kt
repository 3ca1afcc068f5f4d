/*
 * Records the shape of a profile response without keeping any field values, so a failed profile
 * check can be reported. inspectPrefix classifies the Content-Type and the first non-whitespace
 * character, then rewinds the reader so parsing starts at the beginning. During parsing, root and
 * field record token kinds, keyed by path, for whitelisted paths and only count other paths.
 * incompatibility merges these into one structure. A later call to root replaces the root kind
 * that the prefix probe guessed.
 */
package pt.liga.iptv.providers

import com.google.gson.stream.JsonToken
import java.io.BufferedReader

/** Whitelists profile response evidence. Field values are never stored, only token kinds. */
internal class StalkerProfileEvidence {
    private val known = setOf(
        "js", "data", "js.data", "js.id", "js.mac", "js.status", "js.blocked", "js.block_msg",
        "js.msg", "js.message", "js.data.id", "js.data.mac", "js.data.status", "js.data.blocked",
        "js.data.block_msg", "js.data.msg", "js.data.message",
        "id", "mac", "status", "blocked", "block_msg", "msg", "message", "error", "js.error",
        "js.data.error",
    )
    private val fields = linkedMapOf<String, String>()
    private var otherCount = 0
    private var root = "unknown"
    private var probe = "not_checked"
    private var mediaType = "absent"
    private var parsePoint = "before_body"

    fun inspectPrefix(reader: BufferedReader, contentType: String?) {
        mediaType = when {
            contentType == null -> "absent"
            contentType.startsWith("application/json", ignoreCase = true) -> "json"
            contentType.startsWith("text/json", ignoreCase = true) -> "json"
            contentType.startsWith("text/html", ignoreCase = true) -> "html"
            contentType.startsWith("application/xhtml", ignoreCase = true) -> "html"
            contentType.startsWith("text/plain", ignoreCase = true) -> "text"
            contentType.startsWith("application/xml", ignoreCase = true) -> "xml"
            contentType.startsWith("text/xml", ignoreCase = true) -> "xml"
            else -> "other"
        }
        // The mark limit of 97 exceeds the 96 characters read, so reset stays valid after a full
        // buffer.
        reader.mark(97)
        val buffer = CharArray(96)
        val read = try { reader.read(buffer, 0, buffer.size) } finally { reader.reset() }
        val first = if (read > 0) buffer.take(read).firstOrNull { !it.isWhitespace() } else null
        probe = when {
            // A read of -1 means the body ended before any character ("empty"), while characters
            // that are all whitespace give "whitespace".
            first == null -> if (read < 0) "empty" else "whitespace"
            first == '{' -> "json_object_start"
            first == '[' -> "json_array_start"
            first == '"' -> "json_string_start"
            first == '<' -> "markup_start"
            first == '\ufeff' -> "bom_start"
            first == 'n' || first == 't' || first == 'f' || first == '-' || first in '0'..'9' -> "json_scalar_start"
            else -> "other_start"
        }
        root = probe
        parsePoint = "root_peek"
    }

    fun root(token: JsonToken) {
        root = token.name.lowercase()
        parsePoint = "record_fields"
    }

    fun parsingPoint(value: String) {
        // Unrecognised stage names are ignored and the previous stage is kept.
        if (value in setOf("root_peek", "record_fields", "profile_rule")) parsePoint = value
    }

    fun wasEmptyPayload(): Boolean = probe == "empty"

    fun field(path: String, token: JsonToken) {
        // Repeated paths overwrite the earlier kind but keep their first-insertion position.
        if (path in known) fields[path] = token.name.lowercase()
        else otherCount = (otherCount + 1).coerceAtMost(257)
    }

    /**
     * Field kinds are merged with the probe entries; the probe keys are not in the known set, so
     * neither side overwrites the other.
     */
    fun incompatibility() = StalkerIncompatibility(
        "profile",
        StalkerStructure(root, fields + mapOf(
            "profile_probe" to probe,
            "profile_media_type" to mediaType,
            "profile_parse_point" to parsePoint,
            "other_field_count" to when {
                // The counter saturates at 257, so 300 unknown fields report "257+".
                otherCount == 0 -> "0"
                otherCount < 257 -> otherCount.toString()
                else -> "257+"
            },
        )),
        listOf("valid_profile_status_or_id"),
    )
}
