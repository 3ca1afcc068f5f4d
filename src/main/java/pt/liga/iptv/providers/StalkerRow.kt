/*
 * Wraps a parsed row's string fields and optionally a spool file of inline array entries, keyed by
 * the structure's array names. entries streams that spool object by object and hands matching
 * entries, with any nested row, to a callback. close deletes the spool, so entries must run before
 * close.
 */
package pt.liga.iptv.providers

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import pt.liga.iptv.domain.ProviderFailure
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/** Structure-aware Stalker row. Normal rows expose a complete string map; inline series is spooled. */
class StalkerRow internal constructor(
    val fields: Map<String, String>,
    val structure: StalkerStructure,
    private val file: File?,
    private val parser: StalkerJson,
) : Map<String, String> by fields, AutoCloseable {

    fun hasArray(name: String): Boolean = structure.arrays.containsKey(name)

    internal suspend fun entries(name: String, emit: suspend (ArrayEntry) -> Unit) {
        // Rows without a spool file emit nothing.
        val source = file ?: return
        val input = try {
            FileInputStream(source).bufferedReader()
        } catch (e: IOException) {
            // A spool that cannot be opened surfaces as a STORAGE provider failure tagged with the
            // spool stage.
            throw ProviderFailure(ProviderFailure.Reason.STORAGE, stage = "series-spool-storage")
        }
        JsonReader(SpoolReader(input)).use { reader ->
            reader.isLenient = true
            // The spool holds consecutive top-level objects, which the lenient mode lets the
            // reader read one after another.
            while (reader.peek() != JsonToken.END_DOCUMENT) {
                // Cancellation is checked once per entry, so long spools stop promptly.
                currentCoroutineContext().ensureActive()
                reader.beginObject()
                var field = ""
                var type = ""
                var scalar = ""
                var child: StalkerRow? = null
                // The nested row owns a spool file, so it is released on every path.
                try {
                    while (reader.hasNext()) {
                        when (reader.nextName()) {
                            "field" -> field = reader.nextString()
                            "type" -> type = reader.nextString()
                            "scalar" -> scalar = reader.nextString()
                            "fields" -> child = parser.row(reader, "inline.object")
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                    // Only entries whose field equals name are emitted; with no fields key the map
                    // is empty and the child null. The child is closed right after emit returns,
                    // so callers must not keep it.
                    if (field == name) emit(ArrayEntry(field, type, scalar, child?.fields.orEmpty(), child))
                } finally {
                    child?.close()
                }
            }
        }
    }

    /**
     * After deletion, a later entries call fails to open the file and throws the STORAGE failure.
     */
    override fun close() { file?.delete() }
}
