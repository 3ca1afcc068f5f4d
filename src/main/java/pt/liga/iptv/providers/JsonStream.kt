package pt.liga.iptv.providers

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.util.Locale
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import pt.liga.iptv.domain.ProviderFailure

/*
 * A small streaming-JSON toolkit for provider adapters.
 *
 * Everything here reads the source forward and retains only what it must, so invalid or
 * hostile JSON lands as a typed [ProviderFailure] (FORMAT / AUTH / PAGINATION).
 *
 * Format variance is bridged structurally (see [records]): the read loop inspects container
 * shape for envelopes and only matches a closed list of wrapper keys, auth markers and counters.
 */

/** Cap on how many raw name->value pairs one record retains, so a hostile record cannot bloat memory. */
private const val PAIR_CAP = 256

/** Cap on one scalar string; a bounded safety net against pathological values. */
private const val TEXT_CAP = 64 * 1024

/**
 * Reads ONE JSON object positioned at [JsonToken.BEGIN_OBJECT] into an ordered map of its leaf
 * scalars, recursing into nested objects with dot-joined keys (`prefix`). Arrays and nulls are
 * skipped. Nesting deeper than 8 levels, an oversized string or too many pairs is a FORMAT failure.
 */
suspend fun JsonReader.record(
    prefix: String = "",
    map: MutableMap<String, String> = linkedMapOf(),
    depth: Int = 0,
    observe: ((String, JsonToken) -> Unit)? = null,
): Map<String, String> {
    // Depth 0 is the record itself, so nine object levels are accepted and the tenth fails.
    if (depth > 8) throw ProviderFailure(ProviderFailure.Reason.FORMAT)
    beginObject()
    while (hasNext()) {
        // This is checked per pair, so cancelling stops a long record promptly.
        currentCoroutineContext().ensureActive()
        // Nested keys are joined, so {"a":{"b":2}} yields "a.b" -> "2".
        val name = prefix + nextName()
        // The observer sees the dotted name and token type before the value is consumed, including
        // arrays and nulls that are then dropped.
        observe?.invoke(name, peek())
        when (peek()) {
            JsonToken.BEGIN_OBJECT -> record(prefix = "$name.", map = map, depth = depth + 1, observe = observe)
            JsonToken.BEGIN_ARRAY -> skipValue()
            JsonToken.NULL -> nextNull()
            JsonToken.BOOLEAN -> map[name] = nextBoolean().toString()
            // nextString() coerces numbers to their textual form, which lets callers
            // treat ints and strings uniformly via value()/int().
            else -> {
                val text = nextString()
                if (text.length > TEXT_CAP) throw ProviderFailure(ProviderFailure.Reason.FORMAT)
                map[name] = text
            }
        }
        // The map is shared with nested calls, so nested leaves count toward the same cap. The
        // 256th pair is kept and the 257th throws.
        if (map.size > PAIR_CAP) throw ProviderFailure(ProviderFailure.Reason.FORMAT)
    }
    endObject()
    return map
}

/** The first of [keys] present on the record holding a **non-blank** value, else "" (blank falls through to the next key). */
fun Map<String, String>.value(vararg keys: String): String {
    for (k in keys) {
        val v = this[k]
        if (!v.isNullOrBlank()) return v
    }
    return ""
}

/** Int view of a coerced counter field; any absent/garbage value collapses to zero. */
fun Map<String, String>.int(vararg keys: String): Int = value(*keys).toIntOrNull() ?: 0

/** Long view of a coerced time/size field; any absent/garbage value collapses to zero. */
fun Map<String, String>.long(vararg keys: String): Long = value(*keys).toLongOrNull() ?: 0L

/**
 * Structurally streams a feed body, emitting each record's leaf map to [emit] without
 * buffering the body. Accepts:
 *  - a bare top-level `[ rec, ... ]` array, and
 *  - an object envelope holding a record array under `js`/`data`/`results`/`channels`/
 *    `categories`/`genres`/`epg_listings`, or a nested object under `js`/`data`,
 * reading the total/page-size counters and flagging in-body auth errors
 * (`not_valid_token`, `error` vocabulary) as AUTH (or PAGINATION when rows already
 * streamed). A document that holds no record array, or has trailing content, is FORMAT.
 */
suspend fun JsonReader.records(emit: suspend (Map<String, String>) -> Unit): PageInfo {
    val info = PageInfo()
    when (peek()) {
        JsonToken.BEGIN_OBJECT -> recordsWrapper(info, emit, depth = 0)
        JsonToken.BEGIN_ARRAY -> {
            // An empty bare array still counts as a record-bearing body.
            info.sawArray = true
            recordsArray(info, emit)
        }

        else -> throw ProviderFailure(ProviderFailure.Reason.FORMAT)
    }
    // Auth is raised only after the whole body is read, so an error key that comes after the array
    // still counts. If rows were already emitted, the caller gets PAGINATION because part of the
    // page has gone out. When several markers appear, the last one read sets the code.
    info.authCode?.let { code ->
        throw ProviderFailure(if (info.rows == 0) ProviderFailure.Reason.AUTH else ProviderFailure.Reason.PAGINATION, code)
    }
    // Exactly one top-level value, and the envelope proved it is record-bearing by reaching an array
    // (possibly empty). Trailing bytes / no array are a malformed body, not a safely-empty result.
    if (!info.sawArray || peek() != JsonToken.END_DOCUMENT) throw ProviderFailure(ProviderFailure.Reason.FORMAT)
    return info
}

private suspend fun JsonReader.recordsArray(
    info: PageInfo,
    emit: suspend (Map<String, String>) -> Unit,
) {
    beginArray()
    while (hasNext()) {
        currentCoroutineContext().ensureActive()
        if (peek() != JsonToken.BEGIN_OBJECT) throw ProviderFailure(ProviderFailure.Reason.FORMAT)
        val row = record()
        // Rows are counted before emit, so a row whose emit throws still counts. The count spans
        // every array found in the envelope.
        info.rows++
        emit(row)
    }
    endArray()
}

private suspend fun JsonReader.recordsWrapper(
    info: PageInfo,
    emit: suspend (Map<String, String>) -> Unit,
    depth: Int,
) {
    // Depth 0 is the outer envelope, so five object levels are accepted.
    if (depth > 4) throw ProviderFailure(ProviderFailure.Reason.FORMAT) // bound hostile nesting
    beginObject()
    while (hasNext()) {
        val name = nextName()
        // A wrapper key only matches when it holds an array. "js" or "data" holding an object is
        // unwrapped below, while the other keys holding an object are skipped.
        if (name in setOf("js", "data", "results", "channels", "categories", "genres", "epg_listings") &&
            peek() == JsonToken.BEGIN_ARRAY
        ) {
            info.sawArray = true
            recordsArray(info, emit)
            continue
        }
        // Unwrap a nested envelope; the depth bound prevents runaway nesting.
        if (name in setOf("js", "data") && peek() == JsonToken.BEGIN_OBJECT) {
            recordsWrapper(info, emit, depth + 1)
            continue
        }
        when {
            // A counter is read as text, so a fraction such as 12.5 or a non-numeric string is
            // FORMAT rather than zero.
            name in setOf("total_items", "total", "total_entries") ->
                info.total = nextString().toIntOrNull() ?: throw ProviderFailure(ProviderFailure.Reason.FORMAT)
            name in setOf("max_page_items", "page_size") ->
                info.pageSize = nextString().toIntOrNull() ?: throw ProviderFailure(ProviderFailure.Reason.FORMAT)
            // `not_valid_token` may be a boolean, number or string flag; only `true` / `1`
            // mean an auth failure, so a non-auth value such as `0` cannot fault.
            // A string `error` is matched against a closed vocabulary; anything else is skipped.
            name == "not_valid_token" && peek() in setOf(
                JsonToken.BOOLEAN,
                JsonToken.NUMBER,
                JsonToken.STRING,
            ) -> {
                // Numbers come back as their source text, so 1 matches but 1.0 does not.
                val raw = if (peek() == JsonToken.BOOLEAN) nextBoolean().toString() else nextString()
                if (raw in setOf("1", "true")) info.authCode = 401
            }
            name == "error" && peek() == JsonToken.STRING ->
                if (nextString().lowercase(Locale.ROOT) in setOf(
                        "access denied",
                        "authorization failed",
                        "blocked",
                        "unauthorized",
                    )
                ) {
                    info.authCode = 403
                }
            else -> skipValue()
        }
    }
    endObject()
}

/**
 * Whether a category is a reserved unfiltered-browse marker rather than a real genre:
 * id `*` or `all`, or id `0` named "all", "todos" or "all channels".
 */
fun isVirtualCategory(id: String, name: String): Boolean = when (id) {
    "*", "all" -> true
    "0" -> name.lowercase(Locale.ROOT) in setOf("all", "todos", "all channels")
    else -> false
}
