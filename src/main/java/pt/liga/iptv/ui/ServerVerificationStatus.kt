/*
 * Builds Portuguese status text for server checks: one function joins connection, cache and error
 * parts; the other turns a profile-phase Stalker incompatibility into a short summary that keeps
 * only keys and values from fixed allow-lists.
 */
package pt.liga.iptv.ui

import pt.liga.iptv.providers.StalkerIncompatibility

internal fun serverVerificationLabel(
    connected: Boolean,
    cached: Boolean,
    safeError: String = "",
): String {
    val status = if (connected) "Servidor disponível" else "Servidor indisponível"
    val cacheState = if (cached) " · cache disponível" else ""
    // The error is added only when disconnected and non-blank, e.g. connected=false, cached=true,
    // safeError="timeout" gives "Servidor indisponível · cache disponível · timeout".
    val diagnostic = if (!connected && safeError.isNotBlank()) " · $safeError" else ""
    return status + cacheState + diagnostic
}

/**
 * Returns only allow-listed JSON shape tokens.
 */
internal fun safeProfileShapeText(incompatibility: StalkerIncompatibility?): String {
    // A null incompatibility has a null phase, so it also yields an empty string.
    if (incompatibility?.phase != "profile") return ""
    val scalarTypes = setOf(
        "begin_object", "begin_array", "string", "number", "boolean", "null", "end_object", "end_array",
    )
    val profileProbes = setOf(
        "empty", "whitespace", "json_object_start", "json_array_start", "json_string_start",
        "json_scalar_start", "markup_start", "bom_start", "other_start", "not_checked",
    )
    val allowedValueTokens = scalarTypes + profileProbes
    val allowedKeyTokens = setOf(
        "js", "data", "js.data", "js.id", "js.mac", "js.status", "js.blocked", "js.block_msg",
        "js.msg", "js.message", "js.data.id", "js.data.mac", "js.data.status", "js.data.blocked",
        "js.data.block_msg", "js.data.msg", "js.data.message", "id", "mac", "status", "blocked",
        "block_msg", "msg", "message", "error", "js.error", "js.data.error",
    )
    // Matches one to three digits or the literal "257+"; any other count drops the field.
    val allowNumericKey = Regex("""(?:[0-9]{1,3}|257[+])""")
    // Sorting by key keeps output order stable, and mapNotNull drops any field that fails every
    // rule, e.g. status=string passes but status=ok does not.
    val safeFields = incompatibility.structure.fields.toSortedMap().mapNotNull { (key, value) ->
        when {
            key == "other_field_count" && allowNumericKey.matches(value) -> "outros=$value"
            key == "profile_probe" && value in profileProbes -> "prefixo=$value"
            key == "profile_media_type" && value in setOf("absent", "json", "html", "text", "xml", "other") ->
                "tipo=$value"
            key == "profile_parse_point" &&
                value in setOf("before_body", "root_peek", "record_fields", "profile_rule") ->
                "fase=$value"
            key in allowedKeyTokens && value in scalarTypes -> "$key=$value"
            else -> null
        }
    }
    // A missing or unlisted root is shown as "unknown".
    val root = incompatibility.structure.root?.takeIf { it in allowedValueTokens }
        ?: "unknown"
    // E.g. root begin_object with other_field_count=3 and status=string gives " | perfil:
    // raiz=begin_object; campos/tipos=outros=3,status=string".
    val fields = if (safeFields.isEmpty()) "nenhuns" else safeFields.joinToString(",")
    return " | perfil: raiz=$root; campos/tipos=$fields"
}
