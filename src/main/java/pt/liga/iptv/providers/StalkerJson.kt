/*
 * Streams JSON pages with Gson's JsonReader and turns each row object into a StalkerRow without
 * keeping large nested arrays in memory. records walks the root, either an array of rows or a
 * wrapper object a few levels deep, reads paging totals and auth markers, and hands each row to
 * emit before closing it. row flattens scalar fields under dotted paths and copies the elements of
 * series and episode arrays into a temp file in the directory, which gets owner-only permissions
 * on first use. Every stage enforces limits on depth, field count, lengths and estimated bytes,
 * and fails with ProviderFailure.
 */
package pt.liga.iptv.providers

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import pt.liga.iptv.domain.ProviderFailure

/**
 * Applies the same IOException mapping as SpoolWriter to an inline block; the cause is dropped.
 */
private inline fun <T> spoolIo(block: () -> T): T = try { block() } catch (e: IOException) {
    throw ProviderFailure(ProviderFailure.Reason.STORAGE, stage = "series-spool-storage")
}

/**
 * One instance serves one spool directory, and every row it builds gets a reference to it as the
 * last StalkerRow argument.
 */
internal class StalkerJson(private val directory: File) {
    companion object {
        /**
         * Flat charges that copyValue adds to the spool budget for each boolean and each null it
         * copies.
         */
        private const val BooleanBytes = 8L
        private const val NullBytes = 8L
        /** Temporary-storage cap for the spooled array elements of one row. */
        private const val MaximumSpoolBytes = 512L * 1024L * 1024L
        /** Free space required before creating a spool file. */
        private const val RequiredFreeBytes = 64L * 1024L * 1024L
        /** Maximum length of a single scalar value. */
        private const val MaximumScalarLength = 65_536
        /** Bounded diagnostic path length. */
        private const val MaximumFieldNameLength = 256
        /** Maximum number of fields kept for a row and copied per spooled object. */
        private const val MaximumFieldsPerObject = 256
        /** Maximum object nesting depth for row fields and spooled values. */
        private const val MaximumContainerDepth = 8
        /**
         * Cap on the estimated memory of one row's scalar fields, compared against
         * scalarMetadataBytes in row.
         */
        private const val MaximumFieldSnapshotBytes = 2L * 1024L * 1024L
        /**
         * Added per scalar field on top of its key and value characters.
         */
        private const val SlotOverheadBytes = 64L
        /**
         * Added to every string, number and key that copyValue copies.
         */
        private const val FieldCountersBytes = 16L
        /**
         * Field paths whose token kind row records in fieldTypes; records also checks bare
         * property names against this set to choose which wrapper properties to record.
         */
        private val allowed = setOf(
            "id", "video_id", "movie_id", "series_id", "season_id", "episode_id", "season_number", "season",
            "number", "episode", "episode_num", "series_number",
            "cmd", "url", "name", "title", "is_series", "info.is_series", "is_movie",
            "stream_type", "content_type", "is_season", "is_episode", "series", "episodes",
            "info.series", "seasons"
        )
    }

    /**
     * Volatile so a thread that already sees true skips the lock; it is set only after mkdirs and
     * every permission call succeed.
     */
    @Volatile private var directoryReady = false
    private val directoryLock = Any()

    private fun prepareDirectory() {
        if (directoryReady) return
        synchronized(directoryLock) {
            if (directoryReady) return
            if (!directory.isDirectory && !directory.mkdirs()) {
                throw ProviderFailure(ProviderFailure.Reason.STORAGE, stage = "series-spool-storage")
            }
            // Restrict the spool directory to its owner.
            val privatePermissions = listOf(
                directory.setReadable(false, false), directory.setWritable(false, false),
                directory.setExecutable(false, false), directory.setReadable(true, true),
                directory.setWritable(true, true), directory.setExecutable(true, true),
            )
            // setX(false, false) clears the bit for everyone and setX(true, true) grants it back
            // to the owner; if any call returns false, e.g. on a filesystem without these bits,
            // the spool cannot be used.
            if (privatePermissions.any { !it }) throw ProviderFailure(ProviderFailure.Reason.STORAGE, stage = "series-spool-permissions")
            directoryReady = true
        }
    }

    /** Removes this directory's spool files. */
    fun cleanup() {
        (directory.listFiles()?.filter { it.name.startsWith("stalker-json-") })?.forEach(File::delete)
    }

    /**
     * Reads one object from the reader. Scalar fields are kept in memory under their dotted path,
     * while the elements of known series/episode arrays are written to a private spool file.
     */
    internal suspend fun row(reader: JsonReader, root: String): StalkerRow {
        // Scalar values keyed by dotted path, e.g. info.name, in input order; booleans are stored
        // as "true" or "false".
        val fields = linkedMapOf<String, String>()
        // Token kind of each allowed path, lowercased with BEGIN_ removed, e.g. BEGIN_ARRAY
        // becomes array and STRING becomes string.
        val fieldTypes = linkedMapOf<String, String>()
        // Element count per spooled array; elementTypes holds a count per element kind for the
        // same keys.
        val arraySizes = linkedMapOf<String, Int>()
        val elementTypes = linkedMapOf<String, Map<String, Int>>()
        // Created lazily by startSpool, so a row without spooled arrays keeps spool null and never
        // touches the disk.
        var spool: File? = null
        var spoolWriter: JsonWriter? = null
        // Running estimate of spooled bytes for this row, compared with MaximumSpoolBytes.
        var spoolBytes = 0L
        var scalarMetadataBytes = 0L
        // Opens the row's single spool file on the first call and returns the same writer
        // afterwards, so the elements of every spooled array in this row share one file.
        fun startSpool(): JsonWriter {
            if (spoolWriter == null) {
                prepareDirectory()
                val usableSpace = directory.usableSpace
                // Space metadata can be unavailable (reported as 0); otherwise keep the required headroom free.
                if (usableSpace in 1L..<RequiredFreeBytes) throw ProviderFailure(ProviderFailure.Reason.SPACE, stage = "series-spool-space")
                spool = try {
                    // createTempFile picks a unique name with the stalker-json- prefix, which
                    // cleanup later matches.
                    File.createTempFile("stalker-json-", ".tmp", directory)
                } catch (e: IOException) {
                    throw ProviderFailure(ProviderFailure.Reason.STORAGE, stage = "series-spool-storage")
                }
                // Only read and write bits are set here; unlike the directory, the file needs no
                // execute bit.
                val spoolPermissions = listOf(spool!!.setReadable(false, false), spool!!.setWritable(false, false), spool!!.setReadable(true, true), spool!!.setWritable(true, true))
                if (spoolPermissions.any { !it }) throw ProviderFailure(ProviderFailure.Reason.STORAGE, stage = "series-spool-permissions")
                val output = try {
                    FileOutputStream(spool!!).bufferedWriter(Charsets.UTF_8)
                } catch (e: IOException) { throw ProviderFailure(ProviderFailure.Reason.STORAGE, stage = "series-spool-storage") }
                // Lenient mode lets the writer emit a series of top-level objects, one per
                // element, instead of a single JSON document.
                spoolWriter = JsonWriter(SpoolWriter(output)).apply { isLenient = true }
            }
            return spoolWriter!!
        }

        // Recursive walk of one object: depth is 0 for the row itself, so objects up to eight
        // levels below the row are flattened and a ninth level fails.
        suspend fun JsonReader.objectFields(prefix: String, depth: Int) {
            if (depth > MaximumContainerDepth) throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "series-json-depth")
            beginObject()
            while (hasNext()) {
                // Checked per field, so a cancelled coroutine stops partway through a long row.
                coroutineContext.ensureActive()
                // Paths concatenate, e.g. key name inside info becomes info.name, and the
                // 256-character limit applies to the whole path.
                val key = prefix + nextName()
                if (key.length > MaximumFieldNameLength) throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "series-json-field")
                val value = peek()
                // Recorded for every token kind, nulls and containers included, even though fields
                // never holds those.
                if (key in allowed) fieldTypes[key] = value.name.removePrefix("BEGIN_").lowercase(Locale.ROOT)
                when (value) {
                    // A null leaves no entry in fields, so there it looks the same as an absent
                    // field.
                    JsonToken.NULL -> nextNull()
                    JsonToken.BOOLEAN -> {
                        fields[key] = nextBoolean().toString()
                    }
                    JsonToken.BEGIN_OBJECT -> objectFields("$key.", depth + 1)
                    JsonToken.BEGIN_ARRAY -> {
                        // Elements of known collections are spooled one at a time; other arrays are skipped.
                        if (key in setOf("series", "episodes", "info.series", "seasons")) {
                            // If the same array key appears again, its count and kind map restart
                            // from zero.
                            arraySizes[key] = 0
                            val kinds = linkedMapOf<String, Int>()
                            elementTypes[key] = kinds
                            beginArray()
                            while (hasNext()) {
                                coroutineContext.ensureActive()
                                val type = peek().name.removePrefix("BEGIN_").lowercase(Locale.ROOT)
                                kinds[type] = (kinds[type] ?: 0) + 1
                                arraySizes[key] = arraySizes.getValue(key) + 1
                                val writer = startSpool()
                                // Each element becomes one spool object holding field (the path),
                                // type (the kind), and then either fields or scalar.
                                writer.beginObject().name("field").value(key).name("type").value(type)
                                if (peek() == JsonToken.BEGIN_OBJECT) {
                                    writer.name("fields")
                                    // Only object elements are copied in full; the lambda adds
                                    // each part's estimate and fails as soon as the running total
                                    // passes 512 MiB.
                                    copyValue(this, writer, 0) { amount ->
                                        spoolBytes += amount
                                        if (spoolBytes > MaximumSpoolBytes) throw ProviderFailure(ProviderFailure.Reason.LIMIT, stage = "series-spool-limit")
                                    }
                                } else {
                                    // Scalar elements are stored as strings: null becomes an empty
                                    // string, booleans true or false, numbers their literal text;
                                    // a nested array fails with series-array-shape.
                                    val replacement = when (peek()) {
                                        JsonToken.NULL -> { nextNull(); "" }
                                        JsonToken.BOOLEAN -> nextBoolean().toString()
                                        JsonToken.STRING, JsonToken.NUMBER -> nextString()
                                        else -> throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "series-array-shape")
                                    }
                                    if (replacement.length > MaximumScalarLength) throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "series-json-field")
                                    // A fixed 128 bytes plus two per char, e.g. a 10-char value
                                    // adds 128 + 20 = 148.
                                    spoolBytes += 128 + replacement.length.toLong() * Character.BYTES
                                    writer.name("scalar").value(replacement)
                                }
                                // Rechecked here because the scalar charge above does not pass
                                // through the lambda.
                                if (spoolBytes > MaximumSpoolBytes) throw ProviderFailure(ProviderFailure.Reason.LIMIT, stage = "series-spool-limit")
                                writer.endObject()
                            }
                            endArray()
                        } else skipValue()
                    }
                    else -> {
                        // This branch covers STRING and NUMBER; numbers are kept as their literal
                        // text.
                        val text = nextString()
                        if (text.length > MaximumScalarLength) throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "series-json-field")
                        fields[key] = text
                    }
                }
                if (value !in setOf(JsonToken.BEGIN_OBJECT, JsonToken.BEGIN_ARRAY)) {
                    // For example, key id with value 42 adds (2 + 2) * 2 + 64 = 72 bytes; for a
                    // null, only the key length counts.
                    scalarMetadataBytes += (key.length + (fields[key]?.length ?: 0)).toLong() * Character.BYTES + SlotOverheadBytes
                }
                if (scalarMetadataBytes > MaximumFieldSnapshotBytes) throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "series-json-record-memory")
                // fields is shared across nesting levels, so nested objects count by their leaf
                // fields and the 257th distinct path fails.
                if (fields.size > MaximumFieldsPerObject) throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "series-json-fields")
            }
            endObject()
        }

        return try {
            // The writer is closed first so the spool file is complete when StalkerRow receives
            // it.
            reader.objectFields("", 0); spoolWriter?.close()
            StalkerRow(
                fields,
                StalkerStructure(root, fieldTypes, arraySizes, elementTypes),
                spool,
                this,
            )
        } catch (exception: Exception) {
            // Any failure, cancellation included, closes the writer and deletes the partial spool
            // file before the original exception is rethrown.
            try {
                // Cleanup must not mask the parse failure.
                try { spoolWriter?.close() } catch (closeFailure: IOException) { exception.addSuppressed(closeFailure) }
            } finally {
                // Runs even if close throws something other than IOException.
                spool?.delete()
            }
            throw exception
        }
    }

    /** Copies one JSON value from the reader to the writer, reporting the estimated size of each part. */
    private suspend fun copyValue(r: JsonReader, w: JsonWriter, depth: Int, bytes: (Long) -> Unit) {
        coroutineContext.ensureActive()
        // depth is 0 at the element object, so values may nest eight levels below it.
        if (depth > MaximumContainerDepth) throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "series-json-depth")
        when (r.peek()) {
            JsonToken.NULL -> { r.nextNull(); w.nullValue(); bytes(NullBytes) }
            JsonToken.BOOLEAN -> { w.value(r.nextBoolean()); bytes(BooleanBytes) }
            JsonToken.STRING, JsonToken.NUMBER -> {
                // Numbers are read as text and written back raw through jsonValue, so their exact
                // form is kept, e.g. 1.50 stays 1.50.
                val numeric = r.peek() == JsonToken.NUMBER
                val value = r.nextString()
                if (value.length > MaximumScalarLength) throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "series-json-field")
                // For example, a 5-char string is charged 5 * 2 + 16 = 26 bytes.
                bytes(value.length.toLong() * Character.BYTES + FieldCountersBytes)
                if (numeric) w.jsonValue(value) else w.value(value)
            }
            JsonToken.BEGIN_OBJECT -> {
                r.beginObject(); w.beginObject()
                var count = 0
                while (r.hasNext()) {
                    // The limit applies to each copied object separately, whereas in row the count
                    // covers the whole row.
                    if (++count > MaximumFieldsPerObject) throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "series-json-fields")
                    val key = r.nextName()
                    if (key.length > MaximumFieldNameLength) throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "series-json-field")
                    bytes(key.length.toLong() * Character.BYTES + FieldCountersBytes)
                    w.name(key)
                    copyValue(r, w, depth + 1, bytes)
                }
                r.endObject(); w.endObject()
            }
            JsonToken.BEGIN_ARRAY -> {
                r.beginArray(); w.beginArray()
                // Arrays have no element limit of their own; only the byte budget and the depth
                // bound them.
                while (r.hasNext()) copyValue(r, w, depth + 1, bytes)
                r.endArray(); w.endArray()
            }
            else -> throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "series-json-shape")
        }
    }

    /**
     * Streams the rows of a provider page one by one, either from a root array or from a supported
     * wrapper object, and records the wrapper's structure for incompatibility diagnostics.
     */
    suspend fun records(reader: JsonReader, emit: suspend (StalkerRow) -> Unit): PageInfo {
        // Collects the number of rows emitted, total, pageSize, authCode and whether any row array
        // was found.
        val info = PageInfo()
        // Kind of the root token, recorded for diagnostics.
        val contractKey = reader.peek().name.removePrefix("BEGIN_").lowercase(Locale.ROOT)
        // These maps describe the wrapper for diagnostics: the token kind per recorded property
        // path and, for series-like arrays, their element count and element kinds.
        val contractFields = linkedMapOf<String, String>()
        val contractArrays = linkedMapOf<String, Int>()
        val contractObjects = linkedMapOf<String, Map<String, Int>>()
        // Reports a root or wrapper that records cannot use: the StalkerObservation metrics in the
        // coroutine context, when present, receive the evidence, and the call always throws.
        suspend fun unsupported(phase: String): Nothing {
            val evidence = StalkerIncompatibility(
                phase,
                StalkerStructure(contractKey, contractFields, contractArrays, contractObjects),
                listOf("supported_array_wrapper"),
            )
            // Record the latest incompatibility and keep the first one.
            coroutineContext[StalkerObservation]?.metrics?.let { metrics ->
                metrics.lastIncompatibility = evidence
                if (metrics.firstIncompatibility == null) metrics.firstIncompatibility = evidence
            }
            throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = phase)
        }
        // Emits every element of one array as a row; name becomes the row's root, e.g.
        // object/js.object/data.array for a data array inside a js object.
        suspend fun rows(name: String) {
            reader.beginArray(); info.sawArray = true
            while (reader.hasNext()) {
                coroutineContext.ensureActive()
                // Each element must be an object; a scalar or a nested array fails the whole page.
                if (reader.peek() != JsonToken.BEGIN_OBJECT) throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "series-row-shape")
                // use closes each row after emit returns or throws; the row is counted before emit
                // runs.
                row(reader, name).use {
                    info.rows++
                    emit(it)
                }
            }
            reader.endArray()
        }
        suspend fun walk(
            prefix: String,
            depth: Int,
        ) {
            // The root object is depth 0 and only js and data objects recurse, so wrappers may sit
            // at most four levels below the root.
            if (depth > 4) throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "series-wrapper")
            reader.beginObject()
            while (reader.hasNext()) {
                // Paths join with a slash, e.g. object/js at the root.
                val property = reader.nextName(); val key = "$prefix/$property"
                if (property in allowed || property in setOf("js", "data", "results", "channels", "categories", "genres")) {
                    contractFields[key] = reader.peek().name.removePrefix("BEGIN_").lowercase(Locale.ROOT)
                }
                when {
                    // Every wrapper name that holds an array is read as rows, so a page with both
                    // a js array and a data array emits both.
                    property in setOf(
                        "js", "data", "results", "channels", "categories", "genres"
                    ) && reader.peek() == JsonToken.BEGIN_ARRAY -> rows("$key.array")

                    // Only js and data objects recurse; other wrapper names holding objects fall
                    // through to skipValue.
                    property in setOf("js", "data") && reader.peek() == JsonToken.BEGIN_OBJECT -> walk("$key.object", depth + 1)
                    property in setOf("total_items", "total", "total_entries") -> {
                        // A total must be a string or number that parses as an Int; anything else,
                        // e.g. 12.5 or null, fails with FORMAT.
                        info.total = (if (reader.peek() in setOf(JsonToken.STRING, JsonToken.NUMBER)) reader.nextString().toIntOrNull() else null) ?: throw ProviderFailure(ProviderFailure.Reason.FORMAT) }
                    property in setOf("max_page_items", "page_size") -> { info.pageSize = (if (reader.peek() in setOf(JsonToken.STRING, JsonToken.NUMBER)) reader.nextString().toIntOrNull() else null) ?: throw ProviderFailure(ProviderFailure.Reason.FORMAT) }
                    // A value of 1 or true marks the token invalid; authCode is acted on only
                    // after the whole walk finishes.
                    property == "not_valid_token" && reader.peek() in setOf(JsonToken.STRING, JsonToken.NUMBER, JsonToken.BOOLEAN) -> {
                        val token = if (reader.peek() == JsonToken.BOOLEAN) reader.nextBoolean().toString() else reader.nextString()
                        if (token in setOf("1", "true")) info.authCode = 401
                    }

                    property == "error" && reader.peek() == JsonToken.STRING -> {
                        // Matched case-insensitively against a fixed set; other messages are
                        // ignored, and a non-string error value falls through to skipValue.
                        if (reader.nextString().lowercase(Locale.ROOT) in setOf(
                                "access denied", "authorization failed", "blocked", "unauthorized"
                            )
                        ) info.authCode = 403
                    }

                    property in setOf("series", "episodes", "seasons") && reader.peek() == JsonToken.BEGIN_ARRAY -> {
                        // Only the element count and element kinds are recorded; the values are skipped.
                        var items = 0
                        val types = linkedMapOf<String, Int>()
                        reader.beginArray()
                        while (reader.hasNext()) {
                            coroutineContext.ensureActive()
                            val type = reader.peek().name.removePrefix("BEGIN_").lowercase(Locale.ROOT)
                            types[type] = (types[type] ?: 0) + 1
                            reader.skipValue()
                            items++
                        }
                        reader.endArray()
                        // Keyed by the same path as contractFields, e.g. object/series.
                        contractArrays[key] = items
                        contractObjects[key] = types
                    }

                    else -> reader.skipValue()
                }
            }; reader.endObject()
        }
        // The root token chooses the path: an object is walked as a wrapper, an array is read
        // directly as rows rooted at array, and anything else is unsupported.
        when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> walk("object", 0)
            JsonToken.BEGIN_ARRAY -> rows(
                "array"
            )

            else -> unsupported("series-json-root")
        }
        // By this point every row has already been passed to emit.
        info.authCode?.let {
            // An auth error before any row is an authentication failure; after rows it breaks pagination.
            throw ProviderFailure(
                if (info.rows == 0) ProviderFailure.Reason.AUTH else ProviderFailure.Reason.PAGINATION,
                it,
            )
        }
        // An object without any row array is unsupported; an empty array is accepted, since
        // beginArray already set sawArray.
        if (info.sawArray) {
            // Nothing may follow the page in the document.
            if (reader.peek() != JsonToken.END_DOCUMENT) throw ProviderFailure(ProviderFailure.Reason.FORMAT, stage = "series-json-wrapper")
        } else unsupported("series-json-wrapper")
        return info
    }
}
