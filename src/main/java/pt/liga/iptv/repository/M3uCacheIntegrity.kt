/*
 * Builds and checks SHA-256 fingerprints of cached M3U categories and their content rows. Recorder
 * hashes rows as they are written, grouped by category, and finish turns the groups into
 * per-category proofs. validate later re-reads the database for each module, recomputes the same
 * hashes and returns false on any mismatch. Both sides encode through Buffer, so the field order
 * and types must stay identical.
 */
package pt.liga.iptv.repository

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import pt.liga.iptv.persistence.CategoryEntity
import pt.liga.iptv.persistence.ContentEntity
import pt.liga.iptv.persistence.LigaDatabase

internal object M3uCacheIntegrity {
    /**
     * validate rejects any stored proof whose format differs from this value.
     */
    const val FORMAT = 3
    /**
     * The order must match the fields written in Recorder.content; validate reads positions 7, 12
     * and 13 (ordinal, season, episode) as numbers and the rest as text.
     */
    private const val CONTENT_COLUMNS =
        "id,sourceId,providerId,categoryId,name,searchName,kind,ordinal,encryptedPlayback,epgId,description,parentKey,season,episode"

    class Recorder {
        private val groups = linkedMapOf<String, Group>()
        private val buffer = Buffer()
        private var enabled = true

        fun content(row: ContentEntity) {
            // Rows get no group once recording is disabled, so they are skipped.
            val g = group(row.categoryId) ?: return
            buffer.reset()
            buffer.text(row.id); buffer.text(row.sourceId); buffer.text(row.providerId)
            buffer.text(row.categoryId); buffer.text(row.name); buffer.text(row.searchName)
            buffer.text(row.kind); buffer.number(row.ordinal.toLong())
            buffer.text(row.encryptedPlayback); buffer.text(row.epgId)
            buffer.text(row.description); buffer.text(row.parentKey)
            buffer.number(row.season.toLong()); buffer.number(row.episode.toLong())
            // Each row's encoding is fed into its category's running digest, so order matters:
            // validate rereads rows by ordinal, so they must be recorded in that order for the
            // hashes to match.
            buffer.update(g.digest); g.count += 1
        }

        fun category(row: CategoryEntity) {
            val g = group(row.id) ?: return
            buffer.reset(); buffer.text(row.id); buffer.text(row.name); buffer.number(row.ordinal.toLong())
            g.categoryHash = buffer.hash()
        }

        fun finish(): Map<String, M3uCategoryProof>? {
            // Returns null if recording was disabled or if any group received content but never a
            // category row, leaving its categoryHash blank.
            if (!enabled || groups.values.any { it.categoryHash.isBlank() }) return null
            return groups.mapValues { M3uCategoryProof(it.value.count, hex(it.value.digest.digest()), it.value.categoryHash) }
        }

        // Stops recording (and drops all groups) once more than 256 categories are seen.
        private fun group(id: String): Group? {
            if (!enabled) return null
            groups[id]?.let { return it }
            // For example, the 257th distinct id disables recording for good, and finish then
            // returns null.
            if (groups.size >= 256) {
                enabled = false; groups.clear(); return null
            }
            return Group().also { groups[id] = it }
        }
    }

    suspend fun validate(
        db: LigaDatabase,
        source: String,
        validation: M3uValidation,
        decode: suspend (ContentEntity) -> Unit,
    ): Boolean {
        // Only proofs with exactly the LIVE, MOVIES and SERIES module keys are accepted.
        if (validation.format != FORMAT || validation.modules.keys != setOf("LIVE", "MOVIES", "SERIES")) return false
        val dao = db.dao()
        val buffer = Buffer()
        for ((type, proof) in validation.modules) {
            coroutineContext.ensureActive()
            // Feed generation and item count must both match the proof, or the cache is treated as
            // stale.
            val feed = dao.feed(source, type) ?: return false
            if (feed.generation != proof.generation || feed.itemCount != proof.items) return false
            val generation = proof.generation
            if (dao.count(generation) != proof.items || dao.categoryCount(generation) != proof.categories.size) return false
            // Per-category item counts must add up to the module total.
            if (proof.categories.values.sumOf { it.items } != proof.items) return false
            // Decodes one sample row so that rows which cannot be decoded fail validation early.
            if (proof.items > 0) decode(dao.page(generation, 0, 1).single())
            proof.categories.forEach { (category, expected) ->
                db.openHelper.readableDatabase.query(
                    "SELECT id,name,ordinal FROM categories WHERE generation=? AND id=?",
                    arrayOf(proof.generation, category),
                ).use { c ->
                    if (!c.moveToFirst()) return false
                    buffer.reset(); buffer.text(c.getString(0)); buffer.text(c.getString(1))
                    buffer.number(c.getLong(2))
                    // Category id, name and ordinal are hashed exactly as in Recorder.category.
                    if (buffer.hash() != expected.categoryHash) return false
                }
                val digest = MessageDigest.getInstance("SHA-256")
                var count = 0
                db.openHelper.readableDatabase.query(
                    "SELECT $CONTENT_COLUMNS FROM contents INDEXED BY index_contents_generation_categoryId_ordinal WHERE generation=? AND categoryId=? ORDER BY ordinal",
                    arrayOf(proof.generation, category),
                ).use { c ->
                    while (c.moveToNext()) {
                        // Checks for cancellation every 128 rows, starting with the first row.
                        if (count % 128 == 0) coroutineContext.ensureActive()
                        buffer.reset()
                        for (i in 0 until c.columnCount) {
                            if (i == 7 || i == 12 || i == 13) buffer.number(c.getLong(i))
                            else buffer.text(c.getString(i))
                        }
                        buffer.update(digest); count += 1
                    }
                }
                if (count != expected.items || hex(digest.digest()) != expected.contentHash) return false
            }
        }
        // After every hash matches, SQLite's quick_check must also report ok.
        return db.openHelper.readableDatabase.query("PRAGMA quick_check").use { it.moveToFirst() && it.getString(0) == "ok" }
    }

    private fun hex(bytes: ByteArray): String {
        val chars = "0123456789abcdef"
        return CharArray(bytes.size * 2) {
            // Masking turns a signed byte into 0..255; for example, byte -1 becomes 255 and gives
            // "ff".
            val b = bytes[it / 2].toInt() and 255
            chars[if (it % 2 == 0) b ushr 4 else b and 15]
        }.concatToString()
    }

    private class Group {
        val digest: MessageDigest = MessageDigest.getInstance("SHA-256")
        var count = 0
        var categoryHash = ""
    }

    private class Buffer : ByteArrayOutputStream(1024) {
        fun update(digest: MessageDigest) = digest.update(buf, 0, count)
        fun hash(): String = MessageDigest.getInstance("SHA-256").also { update(it) }.digest().let { hex(it) }
        /**
         * Writes 8 bytes, most significant first; number(1) gives seven zero bytes followed by 01.
         */
        fun number(value: Long) { for (i in 7 downTo 0) write((value ushr (i * 8)).toInt() and 255) }
        fun text(value: String?) {
            // Null is written as length -1, which no real byte length can equal.
            if (value == null) return number(-1)
            val bytes = value.toByteArray(Charsets.UTF_8)
            number(bytes.size.toLong()); write(bytes)
        }
    }
}
